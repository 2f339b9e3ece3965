/*
 * Lets an organization upload, download and check edit rights for its encoding determination
 * rules. The read endpoint returns no rules at all, only whether the caller may edit them. The
 * upload passes the raw bytes of one multipart part to the service, and the download returns the
 * stored payload as a JSON file attachment. Every service call is scoped by the organization id
 * that UserService resolves for the current user. The controller keeps no state beyond its two
 * injected services.
 */
package com.garravan.irt.rest;

import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.encodingdetermination.EncodingDeterminationService;

import jakarta.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import static com.garravan.irt.framework.util.AuthorizationUtils.isAuthorityGranted;

@RestController
@RequestMapping("/api/encoding-determination-rules")
@AllArgsConstructor
@Slf4j
public class EncodingDeterminationRulesController {

    private final EncodingDeterminationService encodingDeterminationService;

    private final UserService userService;

    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getEncodingDeterminationRules() {
        log.debug("GET /api/encoding-determination-rules");
        // The response carries no rule data, only the editable flag. It is true when the caller
        // holds any one of these four roles, the same four that @Secured requires on the upload,
        // so the flag tells the client whether a POST would be allowed.
        return ResponseDto.create()
            .editable(
                isAuthorityGranted("ROLE_IRTAdmin")
                || isAuthorityGranted("ROLE_IRTOperator")
                || isAuthorityGranted("ROLE_IRTManager")
                || isAuthorityGranted("ROLE_IRTApplicationManager")
            );
    }

    @PostMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTAdmin", "ROLE_IRTApplicationManager"})
    public ResponseDto uploadEncodingDeterminationRules(@RequestPart("payload") MultipartFile payload) throws Exception {
        log.debug("POST /api/encoding-determination-rules");
        // The organization comes from the current user rather than from the request, so the form
        // has only the one "payload" part.
        String organizationId = userService.retrieveOrganizationId();
        // getBytes reads the whole part into memory. An IOException from it, or any failure in the
        // service, escapes through "throws Exception", and the success message is then never
        // returned.
        encodingDeterminationService.uploadEncodingDeterminationRules(payload.getBytes(), organizationId);
        return ResponseDto.create().message("Encoding determination rules were successfully uploaded");
    }

    @GetMapping(path = "/download", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public byte[] downloadEncodingDeterminationRules(HttpServletResponse httpServletResponse) {
        // Unlike the upload, this handler declares no role restriction. The payload bytes are
        // returned unchanged.
        byte[] encodingDeterminationRulesPayload = encodingDeterminationService.getEncodingDeterminationRulesPayload(userService.retrieveOrganizationId());
        // The header is set on the servlet response before the returned body is written. The
        // attachment disposition with a fixed filename makes browsers save the bytes as that file
        // whatever they contain.
        httpServletResponse.setHeader(
            HttpHeaders.CONTENT_DISPOSITION,
            "attachment; filename=\"encoding-determination-rules.json\""
        );
        return encodingDeterminationRulesPayload;
    }

}
