/*
 * Runs a connection test against the API hub for each given agent and collects the outcomes into
 * one TestConfigurationResultV1. Each agent gets its own copy of the API access test, tagged with
 * a fresh random run id. A masked password is first replaced by the stored one. testApiAccess then
 * marks that copy SUCCESS or ERROR, and one SystemEntry per agent is added, keyed by system id and
 * run id.
 */
package com.garravan.irt.service;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1.Status;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1.SystemEntry;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1.Test;
import com.garravan.irt.sapapihub.client.SapApiHubClient;
import com.garravan.irt.sapapihub.dto.ApiPackage;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ApiHubConfigurationTester {

    private static final String API_ACCESS_TITLE = "API Access";
    private final AgentMapper agentMapper;
    private final SapApiHubClient sapApiHubClient;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * Shared template numbered 1. Each agent works on a clone, so this instance itself never
     * receives a status or run id.
     */
    private static final Test API_ACCESS = Test.create(1, API_ACCESS_TITLE);

    public ApiHubConfigurationTester(
        AgentMapper agentMapper,
        SapApiHubClient sapApiHubClient,
        RequestContextCreationService requestContextCreationService
    ) {
        this.agentMapper = agentMapper;
        this.sapApiHubClient = sapApiHubClient;
        this.requestContextCreationService = requestContextCreationService;
    }

    public TestConfigurationResultV1 testConnectionProperties(List<Agent> agents) {
        log.debug("#testConnectionProperties(List<Agent> agents): {}", agents);
        TestConfigurationResultV1 testConfigDto = new TestConfigurationResultV1();
        for (Agent agent : agents) {
            Test[] tests = {
                API_ACCESS.clone()
            };

            // One random UUID per agent groups that agent's tests, and the same id is stored in
            // its SystemEntry.
            String groupId = UUID.randomUUID().toString();
            for (Test test : tests) {
                test.setTestConfigurationRunId(groupId);
            }

            // a masked password means the stored one should be used
            if ("SECURED".equals(agent.getPassword())) {
                // If no stored agent is found, the masked value stays in place and the test runs
                // with it.
                Agent existentAgent = agentMapper.getById(agent.getId());
                if (existentAgent != null) {
                    agent.setPassword(existentAgent.getPassword());
                }
            }

            // The tests array is what gets reported, so a new test must both be added to the array
            // and be run here.
            testApiAccess(tests[0], agent);

            testConfigDto.getEntries().add(
                new SystemEntry(
                    agent.getSystemId(),
                    groupId,
                    Arrays.asList(tests)
                )
            );
        }
        return testConfigDto;
    }

    /**
     * The test passes when a request context can be built and the favorites packages call returns.
     * Any exception, including one from context creation, is caught and marks the test ERROR with
     * its message, so the caller's loop always continues with the next agent.
     */
    private void testApiAccess(Test testEntry, Agent agent) {
        try {
            RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
            List<ApiPackage> apiPackages = sapApiHubClient.getFavoritesPackages(requestContext);
            log.debug("Agent {} Configuration Test. {} Api Hub Packages were read successfully.}", agent.getSystemId(), apiPackages.size());
            testEntry.setStatus(Status.SUCCESS);
            testEntry.setFinished(true);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Error occurred while accessing API.", agent.getSystemId(), ex);
            testEntry.setStatus(Status.ERROR);
            testEntry.setFinished(true);
            testEntry.setErrorMsg(ExceptionUtils.getMessage(ex));
        }
    }
}
