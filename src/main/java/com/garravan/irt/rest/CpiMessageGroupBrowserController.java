/*
 * Serves run metadata for one CPI message processing log as JSON. getMessageRuns looks up the
 * agent by system id within the caller's organization and builds a request context for that agent
 * and an optional runtime location. It passes that context and the log id to
 * MessageProcessingLogClient and wraps the result in a ResponseDto.
 */
package com.garravan.irt.rest;

import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.rest.dto.ResponseDto;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/cpi-message-group")
@RequiredArgsConstructor
public class CpiMessageGroupBrowserController {

    private final UserServiceFacade userServiceFacade;
    private final AgentDao agentDao;
    private final RequestContextCreationService requestContextCreationService;
    private final MessageProcessingLogClient messageProcessingLogClient;

    @GetMapping(value = "/{agentSystemId}/{messageProcessingLogId}/runs", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMessageRuns(
        @PathVariable String agentSystemId,
        @PathVariable String messageProcessingLogId,
        @RequestParam(required = false) String runtimeLocationId
    ) {
        // The third {} placeholder is added only when runtimeLocationId is present, so a missing
        // value is never printed; SLF4J ignores the unused trailing argument.
        String requestMappingValue = "/POST /api/cpi-message-group/{}/{}/runs" + (runtimeLocationId != null ? "?runtimeLocationId={}" : "");
        log.info(requestMappingValue, agentSystemId, messageProcessingLogId, runtimeLocationId);

        boolean batchMode = false;
        // Scoping the lookup by organization id means a system id belonging to another
        // organization yields null here.
        Agent agent = agentDao.getBySystemIdAndOrganizationId(agentSystemId, userServiceFacade.retrieveOrganizationId(), batchMode);
        // Stops before any remote call when the agent cannot be resolved.
        if (agent == null) {
            throw new IllegalArgumentException("Couldn't find agent by system id " + agentSystemId);
        }
        // runtimeLocationId is forwarded as received, including null when the query parameter is
        // absent.
        return ResponseDto.create()
            .data(
                messageProcessingLogClient.getRunsMetadata(
                    requestContextCreationService.createRequestContext(agent, runtimeLocationId),
                    messageProcessingLogId
                )
            );
    }
}
