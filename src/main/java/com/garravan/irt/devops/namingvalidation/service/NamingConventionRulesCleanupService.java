/*
 * Spring service with a single cleanup operation for the naming convention rules of a removed
 * agent. The operation only logs the agent and organization ids at debug level and changes no
 * state, so it can run any number of times with any ids, null included.
 */
package com.garravan.irt.devops.namingvalidation.service;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Keeps the naming convention rules of the DevOps naming validation consistent when an agent goes.
 * The program stores no naming convention rules (their editing is not part of it), so an agent is
 * never referenced by one and nothing is left to clean up.
 */
@Slf4j
@Service
public class NamingConventionRulesCleanupService {

    public void cleanupNamingConventionRulesOperation(String agentId, String organizationId) {
        log.debug("#cleanupNamingConventionRulesOperation: agent {} of organization {} is in no naming convention rule", agentId, organizationId);
    }
}
