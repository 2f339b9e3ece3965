/*
 * Inserts PRO and API_HUB agents straight into the agent table and reads them back through
 * AgentDao. It then runs ProConfigurationTester and ApiHubConfigurationTester on them and checks
 * the title and status of each reported test. The PRO case checks the licence-dependent message
 * tests and an agent whose password arrives masked. The API hub case checks that a batch of agents
 * yields one entry per agent, in input order.
 */
package com.garravan.irt.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.groups.Tuple.tuple;

import com.garravan.integration.standin.ApiHubState;
import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The configuration tests of agents, run on the PI system and API hub stand-ins.
 */
class ConfigurationTestersTest extends AbstractApplicationTest {

    /**
     * Organization id given to every agent this class inserts.
     */
    private static final String ORG = "00000000-0000-0000-0000-000000000001";

    @Autowired JdbcTemplate jdbc;
    @Autowired AgentDao agentDao;
    @Autowired ProConfigurationTester proConfigurationTester;
    @Autowired ApiHubConfigurationTester apiHubConfigurationTester;

    @Test
    void piSystemIsTestedBehindTheLicenceCheckAndItsDualStackReportedUnreachable() {
        // The JSON is stored as-is in additional_data; with dual-stack recording switched on, the
        // result is expected to contain the JCo ping test.
        Agent agent = insertAgent("PRO", "pi-password",
            "{\"timezone\":\"UTC\",\"proMessagesRetrievingWay\":\"AGENT_COMPONENT\",\"proMessagesDownloadingWay\":\"WEB_SERVICE\",\"enableDualStackRecording\":true}");

        // One agent goes in, so the single entry at index 0 holds its tests.
        List<TestConfigurationResultV1.Test> tests = proConfigurationTester.testConnectionProperties(List.of(agent)).getEntries().get(0).getTests();

        // contains rather than containsExactly: other tests may be reported too, and their order
        // is not checked.
        assertThat(tests).extracting(TestConfigurationResultV1.Test::getTitle, TestConfigurationResultV1.Test::getStatus).contains(
            tuple("User access", TestConfigurationResultV1.Status.SUCCESS),
            tuple("Simple Query API connection", TestConfigurationResultV1.Status.SUCCESS),
            tuple("Integration Directory Access", TestConfigurationResultV1.Status.SUCCESS),
            tuple("Receiving test message through WS", TestConfigurationResultV1.Status.REJECTED),
            tuple("Pinging dual stack through JCo", TestConfigurationResultV1.Status.ERROR));
        // the test message carries the licence's web application id: without a licence it isn't sent
        assertThat(tests).filteredOn(test -> test.getTitle().startsWith("Saving")).extracting(TestConfigurationResultV1.Test::getErrorMsg)
            .singleElement().asString().contains("There is no license");

        // an agent sent back with its password masked is tested with its stored password: the system is reached and
        // only the made-up message is missing
        Agent masked = insertAgent("PRO", "pi-password", "{\"timezone\":\"UTC\",\"proMessagesRetrievingWay\":\"PI_MESSAGE_LOG\",\"proMessagesDownloadingWay\":\"WEB_SERVICE\"}");
        // Only the in-memory object gets the masked value; the row still holds the encrypted real
        // password, and reaching the system depends on that.
        masked.setPassword("SECURED");
        assertThat(proConfigurationTester.testConnectionProperties(List.of(masked)).getEntries().get(0).getTests())
            .filteredOn(test -> test.getTitle().startsWith("Polling WS")).extracting(TestConfigurationResultV1.Test::getErrorMsg)
            .singleElement().asString().contains("No logged version");
    }

    @Test
    void apiHubIsReadWithTheAgentsUserAndAWrongPasswordIsReported() {
        Agent agent = insertAgent("API_HUB", "pi-password", "{\"cloudPlatformType\":\"CLOUD_FOUNDRY\"}");
        // Registers a favourite package in the API hub state found by the PI system's key, so the
        // agent's user has something to read.
        ApiHubState.of(piSystem().getSystemKey()).addFavoritePackage("SAPS4HANACloud", "SAP S/4HANA Cloud", "APIs");
        // Same host, port and user as the first agent but a different password, so only the
        // password differs between the two.
        Agent wrongPassword = insertAgent("API_HUB", "wrong", "{\"cloudPlatformType\":\"CLOUD_FOUNDRY\"}");

        // containsExactly fixes the order: entries must come back in the order of the agents
        // passed in, and only the first test of each is compared.
        assertThat(apiHubConfigurationTester.testConnectionProperties(List.of(agent, wrongPassword)).getEntries())
            .extracting(entry -> entry.getTests().get(0).getStatus())
            .containsExactly(TestConfigurationResultV1.Status.SUCCESS, TestConfigurationResultV1.Status.ERROR);
    }

    /**
     * Writes the row with a random id, a system_id of platform plus id, and the PI system's port,
     * with the password encrypted by GarravanCipher. It returns the agent loaded by AgentDao, so
     * the testers receive a mapped Agent rather than one built by hand.
     */
    private Agent insertAgent(String platform, String password, String additionalData) {
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO agent (id, organization_id, system_id, platform, protocol, host, port, username, password, additional_data)"
                + " VALUES (?, ?, ?, ?, 'HTTP', '127.0.0.1', ?, 'pi-user', ?, ?)", id, ORG, platform + "-" + id, platform, piSystem().getPort(),
            GarravanCipher.create().encrypt(password), additionalData);
        return agentDao.getById(id);
    }
}
