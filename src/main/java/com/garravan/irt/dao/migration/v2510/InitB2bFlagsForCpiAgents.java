/*
 * For one organization, loads every CPI agent and sets its enableB2b flag from two inputs. The
 * flag is true only when the agent is an integration suite and the legacy
 * skipSynchronizationOfCloudTpm key in the raw additional-data JSON is absent or false. Enabled
 * agents also get the SAP_V2 package for test case running and B2B simulation turned on. Every
 * agent is then re-serialized, updated and counted.
 */
package com.garravan.irt.dao.migration.v2510;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Slf4j
@Service
public class InitB2bFlagsForCpiAgents extends DataMigration {

    private static final String PROPERTY_NAME = "b2bFlagsForCpiAgentsAreInitialized";

    private final AgentDao agentDao;

    public InitB2bFlagsForCpiAgents(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}")
        String deploymentType,
        AgentDao agentDao
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.agentDao = agentDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        // Limits the search to agents on the CPI platform.
        agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));

        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria);
        int counter = 0;
        for (Agent agent : agents) {
            // the legacy flag is read from the raw JSON, not from the deserialized model
            JSONObject additionalDataJsonObject = new JSONObject(agent.getAdditionalData());
            // A missing key yields false, so agents without the legacy flag are treated as not
            // skipping synchronization.
            boolean skipSynchronizationOfCloudTpm = additionalDataJsonObject.optBoolean("skipSynchronizationOfCloudTpm", false);

            // For example, an integration suite with the flag false gives true, the same agent
            // with the flag true gives false, and a non-suite agent always gives false.
            boolean enableB2b = agent.getDeserializedAdditionalData().isIntegrationSuite() && !skipSynchronizationOfCloudTpm;
            // This is set on every agent, so it overwrites any existing value, including setting
            // it to false.
            agent.getDeserializedAdditionalData().setEnableB2b(enableB2b);
            // Agents that end up disabled keep whatever package and simulation values they already
            // had.
            if (enableB2b) {
                agent.getDeserializedAdditionalData().setB2bPackageForTestCaseRunning(Agent.B2BPackageForTestCaseRunning.SAP_V2);
                agent.getDeserializedAdditionalData().setEnableB2bSimulation(true);
            }

            agent.serializeAdditionalData();
            agentDao.update(agent, batchMode);
            // The counter counts every updated agent, not just the ones that were enabled.
            counter++;
        }

        log.info("B2B flags for CPI agents are initialized for {} agents", counter);
    }
}
