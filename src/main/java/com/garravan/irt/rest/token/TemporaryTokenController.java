/*
 * REST endpoint that issues temporary tokens. It builds an OrganizationIdAndObjectIdTemporaryToken
 * from the caller's organization id, as UserService reports it, and the object id in the path. It
 * then hands the token to TemporaryTokenService and returns that service's result inside a
 * ResponseDto.
 */
package com.garravan.irt.rest.token;

import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.token.TemporaryTokenService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

/**
 * Hands out temporary tokens for the links that are opened without a login (e.g.
 * GET /api/test-run-result/groovy-script/{tokenId}).
 */
@Slf4j
@RestController
@RequestMapping(value = "/api/temporary-token")
@RequiredArgsConstructor
public class TemporaryTokenController {

    private final TemporaryTokenService temporaryTokenService;
    private final UserService userService;

    /**
     * A token for the object in the caller's organization; the token id.
     */
    @PostMapping(value = "/organization-id-and-object-id/{objectId}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createOrganizationIdAndObjectIdTemporaryToken(@PathVariable("objectId") String objectId) {
        log.debug("POST /api/temporary-token/organization-id-and-object-id/{}", objectId);
        // The organization id comes from UserService and not from the request, so the client
        // cannot choose it; the object id is passed on without checks.
        return ResponseDto.create().data(temporaryTokenService.createTemporaryToken(
            new OrganizationIdAndObjectIdTemporaryToken(userService.retrieveOrganizationId(), objectId)));
    }
}
