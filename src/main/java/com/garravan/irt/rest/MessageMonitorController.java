/*
 * Serves REST endpoints under /api/message-monitor to read and manage message monitor filters,
 * fetch message processing logs, runtime artifacts and filter roles, and download message
 * attachments. Each handler resolves the caller's organization and, where access depends on the
 * user, the current user with roles from UserService, then delegates the work to
 * MessageMonitorFilterService. Payload visibility and attachment downloads share one rule: an IRT
 * admin always qualifies, otherwise checkIfUserHasFullAccessToMessageMonitor decides from the
 * filter's restrict-by-role flag. Create, update and delete require the admin or configurator
 * role, while the read endpoints carry no role annotation here.
 */
package com.garravan.irt.rest;

import com.garravan.commons.DocumentHelper;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.cpi.entity.AdditionalPayloadType;
import com.garravan.irt.common.dto.request.DownloadAttachmentRequest;
import com.garravan.irt.common.dto.request.GetMessageProcessingLogsRequest;
import com.garravan.irt.common.dto.request.MessageMonitorFilterRequest;
import com.garravan.irt.common.dto.response.GetAttachmentsMetadataAndLinksResponse;
import com.garravan.irt.common.dto.response.GetMessageMonitorFilterResponse;
import com.garravan.irt.common.dto.response.GetMessageProcessingLogsResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.MessageMonitorFilter;
import com.garravan.irt.common.model.auth.User;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.MessageMonitorFilterService;
import com.garravan.irt.service.UserService;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static com.garravan.irt.common.model.enumeration.UserRole.GARRAVAN_MESSAGE_MONITORING_OPERATOR;
import static com.garravan.irt.common.model.enumeration.UserRole.IRT_ADMIN;
import static com.garravan.irt.framework.util.AuthorizationUtils.isAuthorityGranted;
import static java.lang.String.format;
import static org.springframework.http.MediaType.APPLICATION_JSON_UTF8_VALUE;

@Slf4j
@RestController
@AllArgsConstructor
@RequestMapping("/api/message-monitor")
public class MessageMonitorController extends BaseController {

    private final UserService userService;
    private final MessageMonitorFilterService messageMonitorFilterService;

    /**
     * The editable flag tells the client whether the caller may change filters; it tests the same
     * two roles that guard create, update and delete below.
     */
    @GetMapping(produces = APPLICATION_JSON_UTF8_VALUE)
    public ResponseDto getMessageMonitorFilters(@RequestParam("agentId") String agentId) {
        log.debug("GET /api/message-monitor?agentId={}", agentId);
        List<MessageMonitorFilter> messageMonitorRequestFilters = messageMonitorFilterService.
            getMessageMonitorFiltersByAgentId(agentId, userService.retrieveOrganizationId(), userService.retrieveCurrentUserWithRoles());
        return ResponseDto.create().data(messageMonitorRequestFilters)
            .editable(isAuthorityGranted("ROLE_IRTAdmin") || isAuthorityGranted("ROLE_IRTConfigurator"));
    }

    @GetMapping(path = "/{id}", produces = APPLICATION_JSON_UTF8_VALUE)
    public ResponseDto getMessageMonitorFilterById(@PathVariable("id") String id) {
        log.debug("GET /api/message-monitor/{}", id);

        // The current user is fetched once and reused for both the lookup and the payload check.
        User currentUser = userService.retrieveCurrentUserWithRoles();
        MessageMonitorFilter messageMonitorFilter = messageMonitorFilterService.
            getMessageMonitorFilterById(id, userService.retrieveOrganizationId(), currentUser);

        // Admins see payloads for any filter; for others the filter's access mode decides, e.g. a
        // non-admin on a filter with restrict-by-role off needs the filter's full-access role
        // among their message monitor filter roles.
        boolean canSeePayloads =
            currentUser.getUserRoles().contains(IRT_ADMIN.getName())
                || checkIfUserHasFullAccessToMessageMonitor(messageMonitorFilter, currentUser);

        GetMessageMonitorFilterResponse getMessageMonitorFilterResponse = new GetMessageMonitorFilterResponse(messageMonitorFilter, canSeePayloads);
        return ResponseDto.create().data(getMessageMonitorFilterResponse);

    }

    @GetMapping(path = "/{systemId}/{name}", produces = APPLICATION_JSON_UTF8_VALUE)
    public ResponseDto getMessageMonitorFilterBySystemIdAndName(
        @PathVariable("systemId") String systemId,
        @PathVariable("name") String name
    ) {
        log.debug("GET /api/message-monitor/{}/{}", systemId, name);

        User currentUser = userService.retrieveCurrentUserWithRoles();
        MessageMonitorFilter messageMonitorFilter = messageMonitorFilterService.
            getMessageMonitorFilterBySystemIdAndName(systemId, name, userService.retrieveOrganizationId(), currentUser);

        // Same payload rule as the lookup by id, but here the access check runs unconditionally,
        // even for admins, before the admin test is combined with it.
        boolean canSeePayloadsBasedOnRestrictByUserRole = checkIfUserHasFullAccessToMessageMonitor(messageMonitorFilter, currentUser);
        boolean canSeePayloads =
            currentUser.getUserRoles().contains(IRT_ADMIN.getName())
                || canSeePayloadsBasedOnRestrictByUserRole;

        GetMessageMonitorFilterResponse getMessageMonitorFilterResponse = new GetMessageMonitorFilterResponse(messageMonitorFilter, canSeePayloads);
        return ResponseDto.create().data(getMessageMonitorFilterResponse);

    }

    @PostMapping(path = "/build-filtering-condition", consumes = APPLICATION_JSON_UTF8_VALUE, produces = APPLICATION_JSON_UTF8_VALUE)
    public ResponseDto buildFilteringCondition(@RequestBody MessageMonitorFilterRequest messageMonitorFilterRequest) {
        log.debug("POST /api/message-monitor/build-filtering-condition. Request body: {}", messageMonitorFilterRequest);
        // The condition string is returned as response data, with no role or user check in this
        // controller.
        String filteringCondition = messageMonitorFilterService.buildFilteringCondition(messageMonitorFilterRequest);
        return ResponseDto.create().data(filteringCondition);
    }

    /**
     * Only admins and configurators may create a filter; the new filter is tied to the caller's
     * organization.
     */
    @PostMapping(consumes = APPLICATION_JSON_UTF8_VALUE, produces = APPLICATION_JSON_UTF8_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator"})
    public ResponseDto createMessageMonitorFilter(@RequestBody MessageMonitorFilterRequest createMessageMonitorFilterRequest) {
        log.debug("POST /api/message-monitor. Request body: {}", createMessageMonitorFilterRequest);
        messageMonitorFilterService.createMessageMonitorFilter(createMessageMonitorFilterRequest, this.userService.retrieveOrganizationId());
        return ResponseDto.create().message("Message Monitor Filter was successfully created");
    }

    @PutMapping(path = "/{id}", consumes = APPLICATION_JSON_UTF8_VALUE, produces = APPLICATION_JSON_UTF8_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator"})
    public ResponseDto updateMessageMonitorFilter(
        @PathVariable("id") String id,
        @RequestBody MessageMonitorFilterRequest updateMessageMonitorFilterRequest
    ) {
        log.debug("PUT /api/message-monitor/{}. Request body: {}", id, updateMessageMonitorFilterRequest);
        // The path id selects the filter and the body holds the new values; both are scoped to the
        // caller's organization.
        messageMonitorFilterService.updateMessageMonitorFilter(id, updateMessageMonitorFilterRequest, this.userService.retrieveOrganizationId());
        return ResponseDto.create().message("Message Monitor Filter was successfully updated");
    }

    @DeleteMapping(path = "/{id}", produces = APPLICATION_JSON_UTF8_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator"})
    public ResponseDto deleteMessageMonitorFilter(@PathVariable("id") String id) {
        log.debug("DELETE /api/message-monitor/{}", id);
        this.messageMonitorFilterService.deleteMessageMonitorFilter(id, this.userService.retrieveOrganizationId());
        return ResponseDto.create().message("Message Monitor Filter was successfully deleted");
    }

    @PostMapping(path = "/message-processing-logs", consumes = APPLICATION_JSON_UTF8_VALUE, produces = APPLICATION_JSON_UTF8_VALUE)
    public ResponseDto getMessageProcessingLogs(@RequestBody GetMessageProcessingLogsRequest getMessageProcessingLogsRequest) {
        log.debug("POST /api/message-monitor/message-processing-logs. Request body: {}", getMessageProcessingLogsRequest);
        // The current user with roles is passed along with the organization, and the trailing
        // false flag is forwarded as is.
        GetMessageProcessingLogsResponse getMessageProcessingLogsResponse = messageMonitorFilterService.
            getMessageProcessingLogs(getMessageProcessingLogsRequest, userService.retrieveOrganizationId(), userService.retrieveCurrentUserWithRoles(), false);
        return ResponseDto.create().data(getMessageProcessingLogsResponse);
    }

    @GetMapping(path = "/runtime-artifacts", produces = APPLICATION_JSON_UTF8_VALUE)
    public ResponseDto getRuntimeArtifacts(
        @RequestParam("agentId") String agentId,
        @RequestParam(value = "runtimeLocationId", required = false) String runtimeLocationId
    ) {
        log.debug("GET /api/message-monitor/runtime-artifacts?agentId={}&runtimeLocationId={}", agentId, runtimeLocationId);
        // runtimeLocationId is optional and may arrive as null, which is forwarded to the service
        // unchanged.
        List<MessageMonitorFilter.MessageMonitorRuntimeArtifact> runtimeArtifacts = this.messageMonitorFilterService.getRuntimeArtifacts(agentId, runtimeLocationId, userService.retrieveOrganizationId());
        return ResponseDto.create().data(runtimeArtifacts);
    }

    @GetMapping(path = "/roles", produces = APPLICATION_JSON_UTF8_VALUE)
    public ResponseDto getAllMessageMonitorFilterRoles() {
        log.debug("GET /api/message-monitor/roles");
        List<String> messageMonitorFilterRoles = this.messageMonitorFilterService.getAllMessageMonitorFilterRoles(userService.retrieveOrganizationId());
        return ResponseDto.create().data(messageMonitorFilterRoles);
    }

    @GetMapping(path = "/{id}/attachments-metadata-and-links/{messageGuid}", produces = APPLICATION_JSON_UTF8_VALUE)
    public ResponseDto getAttachmentsMetadataAndLinks(
        @PathVariable("id") String id,
        @PathVariable("messageGuid") String messageGuid
    ) {
        log.debug("GET /api/message-monitor/{}/attachments-metadata-and-links/{}", id, messageGuid);
        // The current user is passed so the service receives the same user context as the other
        // filter lookups.
        GetAttachmentsMetadataAndLinksResponse getAttachmentsMetadataAndLinksResponse =
            messageMonitorFilterService.getAttachmentsMetadataAndLinks(id, messageGuid, userService.retrieveOrganizationId(), userService.retrieveCurrentUserWithRoles());
        return ResponseDto.create().data(getAttachmentsMetadataAndLinksResponse);
    }

    /**
     * Returns raw attachment bytes, so the content type and file name are set directly on the
     * servlet response instead of in a ResponseDto.
     */
    @PostMapping(path = "/{id}/attachments/download", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public byte[] downloadAttachment(
        @PathVariable("id") String id,
        @RequestBody DownloadAttachmentRequest downloadAttachmentRequest,
        HttpServletResponse httpServletResponse
    ) {
        log.debug("#GET /api/message-monitor/{}/attachments/download. Request body: {}", id, downloadAttachmentRequest);

        String organizationId = userService.retrieveOrganizationId();
        User currentUser = userService.retrieveCurrentUserWithRoles();

        // Metadata is fetched first to read the correlation id; a message whose correlation id
        // starts with IRT_conf is refused before the filter is loaded or any bytes are read.
        GetAttachmentsMetadataAndLinksResponse getAttachmentsMetadataAndLinksResponse =
            messageMonitorFilterService.getAttachmentsMetadataAndLinks(id, downloadAttachmentRequest.getMessageGuid(), organizationId, currentUser);
        if (getAttachmentsMetadataAndLinksResponse.getCorrelationId().startsWith("IRT_conf")) {
            throw new ApplicationException(
                format("Message related to correlationId %s has confidential data", getAttachmentsMetadataAndLinksResponse.getCorrelationId())
            );
        }

        // The filter supplies the access rule as well as the agent id and runtime location used to
        // fetch the bytes.
        MessageMonitorFilter messageMonitorFilter = messageMonitorFilterService.getMessageMonitorFilterById(id, organizationId, currentUser);

        boolean canDownloadAttachmentsBasedOnRestrictByUserRole = checkIfUserHasFullAccessToMessageMonitor(messageMonitorFilter, currentUser);
        // Same rule as payload visibility: e.g. a non-admin on a filter restricted by user role is
        // allowed only with the message monitoring operator role; otherwise the request fails
        // before any bytes are fetched.
        if (!currentUser.getUserRoles().contains(IRT_ADMIN.getName()) && !canDownloadAttachmentsBasedOnRestrictByUserRole) {
            throw new ApplicationException(
                format("User %s is not allowed to download attachments of this Message Monitor Filter", currentUser.getName())
            );
        }

        // The bytes are fetched with the filter's agent id and the runtime location id taken from
        // its deserialized additional data.
        byte[] attachment = messageMonitorFilterService.getAttachment(
            downloadAttachmentRequest,
            messageMonitorFilter.getAgentId(),
            messageMonitorFilter.getDeserializedAdditionalData().getRuntimeLocationId(),
            organizationId
        );

        // Data store entries are sent as octet-stream and always named with a .zip suffix, e.g.
        // attachment name entry1 is offered as entry1.zip.
        if (downloadAttachmentRequest.getPayloadType().equals(AdditionalPayloadType.DATA_STORE_ENTRY)) {
            httpServletResponse.addHeader("content-type", "application/octet-stream");
            httpServletResponse.setHeader(
                HttpHeaders.CONTENT_DISPOSITION,
                format("attachment; filename=\"%s.zip\"", downloadAttachmentRequest.getAttachmentName())
            );
        } else {
            // Every other payload type is labelled as UTF-8 text, whatever its bytes contain.
            httpServletResponse.addHeader("content-type", "text/plain;charset=UTF-8");
            // A name without any dot gets an extension chosen from the bytes via DocumentHelper,
            // e.g. body becomes body plus the extension of the detected file type; a name
            // containing a dot is used exactly as given.
            if (!downloadAttachmentRequest.getAttachmentName().contains(".")) {
                FileType fileType = DocumentHelper.identifyFileType(attachment);
                httpServletResponse.setHeader(
                    HttpHeaders.CONTENT_DISPOSITION,
                    format(
                        "attachment; filename=\"%s.%s\"",
                        downloadAttachmentRequest.getAttachmentName(),
                        DocumentHelper.getExtensionByFileType(fileType)
                    )
                );
            } else {
                httpServletResponse.setHeader(
                    HttpHeaders.CONTENT_DISPOSITION,
                    format("attachment; filename=\"%s\"", downloadAttachmentRequest.getAttachmentName())
                );
            }
        }
        return attachment;
    }

    /**
     * Decides non-admin access to payloads and attachments; callers combine it with the admin
     * check. When the filter restricts access by user role, the test is the message monitoring
     * operator role in the user's roles; otherwise it is whether the filter's full-access role
     * appears among the user's message monitor filter roles.
     */
    private boolean checkIfUserHasFullAccessToMessageMonitor(final MessageMonitorFilter messageMonitorFilter, User user) {
        return messageMonitorFilter.isRestrictAccessByUserRole() ?
            user.getUserRoles().contains(GARRAVAN_MESSAGE_MONITORING_OPERATOR.getName()) :
            user.getMessageMonitorFilterRoles().contains(messageMonitorFilter.getFullAccessRole());
    }
}
