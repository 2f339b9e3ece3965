/*
 * Checks that the global XI adapter settings are read from the PI system properties. Two
 * properties are set on the state for the address the agents point to, and the service is called
 * with good or wrong credentials. A blank setting must come back as null, and a failed login must
 * surface as an ApplicationException with the credentials message at the root of its causes.
 */
package com.garravan.irt.service.webpagescraping;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.integration.standin.PiSystemPropertiesState;
import com.garravan.integration.standin.PiSystemStandIn;
import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.service.webpagescraping.AgentGlobalConfigurationService;
import com.garravan.irt.service.webpagescraping.dto.AgentGlobalConfiguration;
import com.garravan.irt.util.cipher.GarravanCipher;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The global XI adapter settings are scraped from the system properties pages of the PI stand-in.
 */
class AgentGlobalConfigurationServiceTest extends AbstractApplicationTest {

    @Autowired
    private AgentGlobalConfigurationService agentGlobalConfigurationService;
    @Autowired
    private PiSystemStandIn piSystem;

    @Test
    void readsLoggingAndStagingSettingsOfTheXiAdapter() {
        PiSystemPropertiesState properties = PiSystemPropertiesState.of("http://127.0.0.1:" + piSystem.getPort());
        properties.setProperty("XPI Adapter: XI", "xiadapter.logger.conf", "BI=1,VI=2");
        // The staging value is a quoted single blank, and the test expects it to be read as no
        // setting at all rather than as that text.
        properties.setProperty("XPI Adapter: XI", "xiadapter.stage.conf", "\" \"");

        AgentGlobalConfiguration configuration = agentGlobalConfigurationService.fetchAgentGlobalConfiguration(agent("pi-password"));

        assertThat(configuration.getGlobalIcoLoggingConfiguration()).isEqualTo("BI=1,VI=2");
        assertThat(configuration.getGlobalIcoStagingConfiguration()).isNull();
    }

    @Test
    void wrongCredentialsAreReported() {
        // Only the password differs from the passing test, so this failure comes from the
        // credentials alone.
        assertThatThrownBy(() -> agentGlobalConfigurationService.fetchAgentGlobalConfiguration(agent("wrong")))
            .isInstanceOf(ApplicationException.class)
            .hasRootCauseMessage("User credentials seems to be wrong. Please check it.");
    }

    /**
     * The agent is built in memory only and never stored. Its host and port match the properties
     * state above, so the service reads that state. The password goes through GarravanCipher, as
     * the passwords of stored agent rows do.
     */
    private Agent agent(String password) {
        Agent agent = new Agent();
        agent.setProtocol(Agent.Protocol.HTTP);
        agent.setHost("127.0.0.1");
        agent.setPort(piSystem.getPort());
        agent.setUsername("pi-user");
        agent.setPassword(GarravanCipher.create().encrypt(password));
        return agent;
    }
}
