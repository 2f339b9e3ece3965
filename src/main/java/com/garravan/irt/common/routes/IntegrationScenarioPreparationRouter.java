/*
 * Defines the single Camel route that applies a batch of scenario update requests, one split item
 * at a time, and records each item's outcome through updateLoggingConfigurationService.
 */
package com.garravan.irt.common.routes;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Prepares PI scenarios (route "direct:integrationScenarioPreparationRoute", body a
 * ScenarioPreparationRequest, headers requestId, organizationId, executedBy, batchMode): each scenario
 * update request is processed on the pool "integrationScenarioPreparationPool"; the outcome is read
 * from the Hazelcast map "scenarioPreparationResultMap" under the request id. Logging configuration
 * updates are the kind of update the program makes; any other kind ends with an error in the result.
 */
@Slf4j
@Component
public class IntegrationScenarioPreparationRouter extends RouteBuilder {

    @Override
    public void configure() {
        // The result is set up before the split so that every item, whether successful or failed,
        // has a result entry to update.
        from("direct:integrationScenarioPreparationRoute")
            .routeId("testing/integrationScenarioPreparationRoute")
            .bean("updateLoggingConfigurationService", "initScenarioPreparationResult")
            .split(body()).parallelProcessing().executorService("integrationScenarioPreparationPool")
                .doTry()
                    .choice()
                        .when(simple("${body.requestEntry.type} == 'UpdateLoggingConfigurationRequest'"))
                            .bean("updateLoggingConfigurationService", "updateLoggingConfiguration")
                            .bean("updateLoggingConfigurationService", "updateChangedIntegrationScenarioAndResultEntry")
                        .otherwise()
                            .setHeader("errorMessage", simple("${body.requestEntry.type} of integration object ${body.requestEntry.integrationObjectId} can't be processed by this program"))
                            .bean("updateLoggingConfigurationService", "failScenarioUpdateResultItem")
                    .end()
                .endDoTry()
                .doCatch(Exception.class)
                    .log(LoggingLevel.ERROR, log, "Scenario update ${body.requestEntry.integrationObjectId} failed: ${exception.message}")
                    .setHeader("errorMessage", simple("${exception.message}"))
                    .bean("updateLoggingConfigurationService", "failScenarioUpdateResultItem")
                .end()
            .end();
    }
}
