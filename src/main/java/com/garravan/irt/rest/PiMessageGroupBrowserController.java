/*
 * Offers one POST endpoint, /api/pi-message-group/lookup, that finds message groups for an
 * integration object within a date window and reports how many messages were already processed.
 * The request fields and the caller's organization id, resolved through UserServiceFacade, go
 * straight to PiMessageRootMessagesFinder, whose response is wrapped in a ResponseDto.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.response.LookupMessageGroupsResponse;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.request.LookupPiMessageGroupsRequest;
import com.garravan.irt.testing.polling.pi.PiMessageRootMessagesFinder;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@AllArgsConstructor
@RequestMapping("/api/pi-message-group")
public class PiMessageGroupBrowserController {
    private final UserServiceFacade userServiceFacade;
    private final PiMessageRootMessagesFinder piMessageRootMessagesFinder;

    @PostMapping(value = "/lookup", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto lookupMessageGroups(@RequestBody LookupPiMessageGroupsRequest request) {
        log.info("POST /api/pi-message-group/lookup, request body: {}", request);
        // The date bounds, the cap on root messages and the debug flag are taken from the request
        // unchanged; no bounds are checked in this controller.
        LookupMessageGroupsResponse lookupMessageGroupsResponse = piMessageRootMessagesFinder.lookupMessageGroupsAndCalculateAlreadyProcessedMessagesCount(
            request.getIntegrationObjectId(),
            userServiceFacade.retrieveOrganizationId(),
            request.getDateFrom(),
            request.getDateTo(),
            request.getMaxRootMessagesToFetch(),
            request.isDebugMode()
        );
        return ResponseDto.create().data(lookupMessageGroupsResponse);
    }
}
