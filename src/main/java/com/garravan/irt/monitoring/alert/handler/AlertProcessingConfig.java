/*
 * Registers one ReceivedAlertEnricher per received alert type, five in all; each is built with its
 * type and named after its factory method.
 */
package com.garravan.irt.monitoring.alert.handler;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The enricher of each kind of received alert, by the names the alert routes call them.
 */
@Configuration
public class AlertProcessingConfig {

    /**
     * All five beans share one type, so an injection point has to pick one by bean name, such as
     * cpiMplReceivedAlertEnricher, rather than by type alone.
     */
    @Bean
    public ReceivedAlertEnricher proReceivedAlertEnricher() {
        return new ReceivedAlertEnricher(ReceivedAlert.Type.PRO_ALERT);
    }

    @Bean
    public ReceivedAlertEnricher cpiMplReceivedAlertEnricher() {
        return new ReceivedAlertEnricher(ReceivedAlert.Type.CPI_MPL_ALERT);
    }

    @Bean
    public ReceivedAlertEnricher cpiRuntimeArtifactReceivedAlertEnricher() {
        return new ReceivedAlertEnricher(ReceivedAlert.Type.CPI_RUNTIME_ARTIFACT_ALERT);
    }

    @Bean
    public ReceivedAlertEnricher cpiMetricAlertEnricher() {
        return new ReceivedAlertEnricher(ReceivedAlert.Type.CPI_METRIC_ALERT);
    }

    @Bean
    public ReceivedAlertEnricher apiManagementReceivedAlertEnricher() {
        return new ReceivedAlertEnricher(ReceivedAlert.Type.API_MGMT_ALERT);
    }
}
