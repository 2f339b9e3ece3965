/*
 * Substitutes "{{key}}" placeholders in a configured value with the integration flow's
 * externalized parameter values. It loads the agent, builds a request context for it, fetches all
 * of the flow's external configurations from the tenant and then rewrites the value match by
 * match. The tenant is only called when the value holds at least one placeholder.
 */
package com.garravan.irt.service.iflowconfiguration;

import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Resolves the externalized parameters ("{{key}}") that an integration flow's configured values,
 * such as a sender address, refer to.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class IFlowParameterResolverService {

    /**
     * Group 1 is a key of one or more characters with no braces in it, between double braces.
     * Example: in "{{host}}:{{port}}" the two matches give the keys "host" and "port".
     */
    private static final Pattern PARAMETER = Pattern.compile("\\{\\{([^{}]+)}}");

    private final AgentDao agentDao;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient;

    /**
     * Replaces each "{{key}}" of the value with that externalized parameter of the integration flow
     * on the agent's tenant. A value without parameters is returned as it is, without calling the
     * tenant; a parameter the flow doesn't configure fails.
     */
    public String resolveIFlowParameter(String iFlowTechnicalName, String value, String agentId, String organizationId, boolean batchMode) {
        // This first find only tests whether a placeholder exists, so null and plain values return
        // before any lookup of the agent or call to the tenant.
        if (value == null || !PARAMETER.matcher(value).find()) {
            return value;
        }
        log.debug("#resolveIFlowParameter: iFlowTechnicalName={}, value={}, agentId={}", iFlowTechnicalName, value, agentId);
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId, batchMode);
        Map<String, String> parameters = new HashMap<>();
        // All of the flow's parameters are loaded once into a map. When a key appears twice, the
        // later value wins. A parameter whose value is null counts as missing in the loop below.
        for (CpiExternalConfiguration configuration : cpiIntegrationFlowExternalConfigurationsClient.getCpiExternalConfigurations(
            requestContextCreationService.createRequestContext(agent), iFlowTechnicalName)) {
            parameters.put(configuration.getParameterKey(), configuration.getParameterValue());
        }
        Matcher matcher = PARAMETER.matcher(value);
        StringBuilder resolved = new StringBuilder();
        // Matches are replaced left to right. The first key without a value throws, so nothing
        // partly resolved is ever returned.
        while (matcher.find()) {
            String parameterValue = parameters.get(matcher.group(1));
            if (parameterValue == null) {
                throw new ApplicationException(String.format("Externalized parameter %s of IFlow %s has no value", matcher.group(1), iFlowTechnicalName));
            }
            // quoteReplacement makes "$" and "\" in a parameter value literal, instead of being
            // read as group references.
            matcher.appendReplacement(resolved, Matcher.quoteReplacement(parameterValue));
        }
        // Appends the text after the last match. Example: "{{host}}:{{port}}" with host=a and
        // port=8080 gives "a:8080".
        matcher.appendTail(resolved);
        return resolved.toString();
    }
}
