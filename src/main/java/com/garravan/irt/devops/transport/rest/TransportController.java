/*
 * REST endpoints under /api/transport that read, filter, compare and decide transports. Each
 * handler logs its request and takes the calling user's organization id from UserServiceFacade. It
 * passes that id, with the request data, to one of three services and wraps the result in a
 * ResponseDto with status 200. The controller keeps no state of its own.
 */
package com.garravan.irt.devops.transport.rest;

import com.garravan.irt.common.dto.request.TransportFilterRequest;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.devops.transport.TransportSearchService;
import com.garravan.irt.devops.transport.approval.TransportApprovalService;
import com.garravan.irt.devops.transport.diff.TransportItemComparisonService;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;
import com.garravan.irt.rest.dto.ResponseDto;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Transports of the user's organization: get one with its links, filter them, approve or decline
 * one that waits for approval, and compare the versions of their items' objects.
 */
@Slf4j
@RestController
@RequestMapping("/api/transport")
@RequiredArgsConstructor
public class TransportController {

    private final TransportSearchService transportSearchService;
    private final TransportApprovalService transportApprovalService;
    private final TransportItemComparisonService transportItemComparisonService;
    private final UserServiceFacade userServiceFacade;

    @GetMapping(value = "/{idOrTechnicalId}", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTransport(@PathVariable("idOrTechnicalId") String idOrTechnicalId) {
        log.debug("GET /api/transport/{}", idOrTechnicalId);
        // The path value is handed over unchanged, together with the caller's organization id.
        return ResponseDto.create().data(transportSearchService.getTransportByIdWithLinks(idOrTechnicalId, userServiceFacade.retrieveOrganizationId()));
    }

    /**
     * The JSON body is bound to a TransportFilterRequest; no validation happens in this method.
     */
    @PostMapping(value = "/filter", consumes = "application/json", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto filterTransports(@RequestBody TransportFilterRequest transportFilterRequest) {
        log.debug("POST /api/transport/filter {}", transportFilterRequest);
        // The third argument is fixed to false for every call through this endpoint.
        return ResponseDto.create().data(transportSearchService.retrieveTransportsByFilter(transportFilterRequest, userServiceFacade.retrieveOrganizationId(), false));
    }

    /**
     * Two versions of a transport item's object compared as the request asks: the payload diff
     * report, the bundle's unified diff, the iFlow model's parts or the message mappings' report.
     */
    @PostMapping(value = "/transport-items/compare", consumes = "application/json", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto compareTransportItemVersions(@RequestBody CompareObjectsRequest compareObjectsRequest) {
        log.debug("POST /api/transport/transport-items/compare {}", compareObjectsRequest);
        // The request's comparison value selects which report comes back; the controller adds only
        // the caller's organization id.
        return ResponseDto.create().data(transportItemComparisonService.compare(compareObjectsRequest, userServiceFacade.retrieveOrganizationId()));
    }

    /**
     * Body: {"approve": true|false, "comment": "..."}.
     */
    @PostMapping(value = "/{idOrTechnicalId}/approval", consumes = "application/json", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto approveOrDecline(@PathVariable("idOrTechnicalId") String idOrTechnicalId, @RequestBody Map<String, Object> decision) {
        log.debug("POST /api/transport/{}/approval {}", idOrTechnicalId, decision);
        // Only a JSON boolean true approves. A missing key, null, false or a string all lead to a
        // decline. For example, {"approve":"true"} is treated as a decline.
        boolean approve = Boolean.TRUE.equals(decision.get("approve"));
        // The response message follows the parsed flag. The decision goes to the approval service,
        // together with the comment (null when absent) and the current user's e-mail.
        return ResponseDto.create()
            .message(approve ? "Transport is approved" : "Transport is declined")
            .data(transportApprovalService.approveOrDecline(idOrTechnicalId, approve, (String) decision.get("comment"),
                userServiceFacade.retrieveOrganizationId(), userServiceFacade.retrieveCurrentUserEmail()));
    }
}
