/*
 * Picks the base URL for message processing. When a runtime location id is given, it uses the cell
 * settings' getIstioUrl value and fails if that is blank. Otherwise it builds the URL from the
 * agent's protocol, message-processing host and port.
 */
package com.garravan.irt.testing;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class IflmapUrlResolver {

    public static String resolveIflmapUrl(
            Agent.EdgeIntegrationCellSettings edgeIntegrationCellSettings,
            String runtimeLocationId,
            Agent agent

    ) {
        String iflmapUrl;
        // A whitespace-only id counts as absent and takes the agent branch, which is the only
        // branch that reads the agent's additional data.
        if (StringUtils.isNotBlank(runtimeLocationId)) {
            iflmapUrl = edgeIntegrationCellSettings.getIstioUrl();
            if (StringUtils.isBlank(iflmapUrl)) {
                throw new ApplicationException(
                    String.format("Couldn't find istio url for runtime=%s, agent=%s", runtimeLocationId, agent.getSystemId())
                );
            }
        } else {
            iflmapUrl = Agent.buildUrl(
                agent.getProtocol(),
                agent.getDeserializedAdditionalData().getMessageProcessingHost(),
                agent.getPort()
            );
        }
        return iflmapUrl;
    }

}
