/*
 * Reads the initial content of two local systems through the injected client beans: the one on
 * port 18991 answers the package, flow, deployment, external configuration, message log and
 * trading partner clients, the one on port 18992 the integrated configuration client. Each
 * assertion pins one seeded entry per client, so the clients and the seeded data have to change
 * together.
 */
package com.garravan.irt.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.tpm.client.TradingPartnerClient;
import com.garravan.irt.AbstractApplicationTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The stand-in systems start with the content of stubs/src/main/resources/standin/systems.json, read
 * through the system clients as the program creates them.
 */
class StandInContentTest extends AbstractApplicationTest {

    @Autowired
    private IntegrationPackageClient integrationPackageClient;
    @Autowired
    private CpiIntegrationFlowClient flows;
    @Autowired
    private MessageProcessingLogClient messageProcessingLogClient;
    @Autowired
    private CpiIntegrationFlowExternalConfigurationsClient externalConfigurationsClient;
    @Autowired
    private TradingPartnerClient tradingPartnerClient;
    @Autowired
    private IntegratedConfigurationClient integratedConfigurationClient;

    @Test
    void systemsStartWithTheContentOfTheJsonFile() throws Exception {
        // Only protocol, host and port are set on the context, and these address the system on
        // port 18991.
        RequestContext tenant = new RequestContext();
        tenant.setProtocol("HTTP");
        tenant.setHost("127.0.0.1");
        tenant.setPort(18991);

        // One package matches the technical-name filter, and it holds one flow, IrtDemo_Echo,
        // deployed in state STARTED.
        assertThat(integrationPackageClient.getIntegrationPackages(tenant, "TechnicalName eq 'IrtDemo'")).hasSize(1);
        assertThat(flows.getIFlowsByPackage(tenant, "IrtDemo", null, "IrtDemo")).extracting(CpiArtifact::getTechnicalName)
            .containsExactly("IrtDemo_Echo");
        assertThat(flows.getDeployedArtifactInfo(tenant, "IrtDemo_Echo").getSemanticState()).isEqualTo("STARTED");
        // The single external configuration entry is compared by equals on name, value and type.
        assertThat(externalConfigurationsClient.getCpiExternalConfigurations(tenant, "IrtDemo_Echo"))
            .containsExactly(new CpiExternalConfiguration("receiverAddress", "https://dev.example.com/echo", "xsd:string"));
        // Filtering logs by flow name yields one COMPLETED log, and the trading partner metadata
        // holds one entry.
        assertThat(messageProcessingLogClient.getMessageProcessingLogsByFilter(tenant, "IntegrationFlowName eq 'IrtDemo_Echo'", null))
            .extracting(MessageProcessingLog::getStatus).containsExactly("COMPLETED");
        assertThat(tradingPartnerClient.getAllMetadata(tenant)).hasSize(1);

        // The second system is reached through ConnectionProperties with lowercase http on port
        // 18992 and lists one integrated configuration, for interface SI_Order_Out.
        ConnectionProperties pi = new ConnectionProperties();
        pi.setProtocol("http");
        pi.setHost("127.0.0.1");
        pi.setPort(18992);
        assertThat(integratedConfigurationClient.query(pi)).extracting(MessageHeaderID::getInterfaceName).containsExactly("SI_Order_Out");
    }
}
