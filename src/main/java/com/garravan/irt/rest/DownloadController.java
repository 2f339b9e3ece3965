/*
 * Streams a stored payload as a file download, resolving the path id against several record kinds
 * until a blob store entry for the caller's organization is found. The id is tried as a blob
 * entry, then as a message, then as a test run result, then as a tracked object, each time
 * following that record's payload id. A found entry is decompressed; a confidential message
 * payload may be passed to the inherited encodePayload, and base64 content of binary parameters is
 * decoded. Every outcome, including not found and caught exceptions, ends with bytes written to
 * the response output stream.
 */
package com.garravan.irt.rest;

import com.garravan.irt.changetracking.synchronization.PartnerDirectoryTrackedObjectsFactory;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.TestRunResultMapper;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.service.UserService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lombok builds a constructor over all five final fields for Spring to inject.
 */
@Slf4j
@RestController
@RequestMapping("/api/download")
@AllArgsConstructor
public class DownloadController extends BaseController {
    private final BlobStoreEntryMapper blobStoreEntryMapper;
    private final MessageMapper messageMapper;
    private final TestRunResultMapper testRunResultMapper;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final UserService userService;

    /**
     * downloadEncodedPayload is optional; when absent Spring binds the primitive boolean as false.
     */
    @GetMapping(value = "/{id}", produces = "application/octet-stream")
    public void download(@PathVariable("id") String id,
                         @RequestParam(value = "downloadEncodedPayload", required = false) boolean downloadEncodedPayload,
                         HttpServletResponse httpServletResponse) throws IOException {
        log.debug("GET /api/download/{}", id);
        byte[] payload;
        try {
            String organizationId = userService.retrieveOrganizationId();
            BlobStoreEntry blobStoreEntry = blobStoreEntryMapper.getByIdAndOrganizationId(
                    id,
                    organizationId
            );

            // The fallbacks run only while nothing has been found, so an id that matches a blob
            // entry directly wins over a message or test run result with the same id.
            if (blobStoreEntry == null) {
                Message message = messageMapper.selectByIdAndOrganizationId(
                        id,
                        organizationId
                );
                if (message != null && message.getPayloadId() != null) {
                    blobStoreEntry = blobStoreEntryMapper.getByIdAndOrganizationId(
                            message.getPayloadId(),
                            organizationId
                    );
                }
            }
            if (blobStoreEntry == null) {
                TestRunResult testRunResult = testRunResultMapper.getByIdAndOrganizationId(
                    id,
                    organizationId
                );
                if (testRunResult != null && testRunResult.getPayloadId() != null) {
                    blobStoreEntry = blobStoreEntryMapper.getByIdAndOrganizationId(
                        testRunResult.getPayloadId(),
                        organizationId
                    );
                }
            }
            // The tracked object is fetched even when an entry was already found, because it is
            // needed below to decide whether the payload is a base64 binary parameter.
            TrackedObject trackedObject = trackedObjectSearchService.getObjectByIdAndOrganizationId(id, organizationId, false);
            if (blobStoreEntry == null && trackedObject != null && trackedObject.getPayloadId() != null) {
                blobStoreEntry = blobStoreEntryMapper.getByIdAndOrganizationId(
                    trackedObject.getPayloadId(),
                    organizationId
                );
            }
            if (blobStoreEntry != null) {
                // Decompression must come before any payload read, since the null check and all
                // later steps use the payload.
                blobStoreEntry.decompress();
            }
            if (blobStoreEntry != null && blobStoreEntry.getPayload() != null) {
                if (BlobStoreEntryType.MESSAGE_PAYLOAD.equals(blobStoreEntry.getEntryType())) {
                    boolean irtSensitivePayloadViewer = AuthorizationUtils.isAuthorityGranted("ROLE_IRTSensitivePayloadViewer");
                    // Encoding applies only to confidential data, and then unless the caller holds
                    // the sensitive viewer role and did not ask for encoding: a role holder with
                    // the flag false gets raw bytes; a role holder with the flag true, or any
                    // caller without the role, gets the encoded form.
                    boolean encodePayload = blobStoreEntry.getDeserializedAdditionalData().isHasConfidentialData()
                            && (!irtSensitivePayloadViewer || downloadEncodedPayload);
                    if (encodePayload) {
                        encodePayload(blobStoreEntry, null);
                    }
                }
                payload = blobStoreEntry.getPayload();
                String extension = blobStoreEntry.getDeserializedAdditionalData().getExtension();
                boolean isBinaryParameter = Optional.ofNullable(trackedObject).isPresent() && trackedObject.getObjectType().equals(TrackedObjectType.BINARY_PARAMETER);
                // Decoding needs all three: a non-blank extension, one listed in
                // CONTENT_TYPES_WITHOUT_COMPRESSION, and a tracked object of type
                // BINARY_PARAMETER.
                if (StringUtils.isNotBlank(extension)
                    && PartnerDirectoryTrackedObjectsFactory.CONTENT_TYPES_WITHOUT_COMPRESSION.contains(extension)
                    && isBinaryParameter)
                {
                    payload = Base64.getDecoder().decode(payload);
                }
                String contentDisposition = String.format("attachment; filename=\"%s\"", blobStoreEntry.getNameWithExtension("txt"));
                // Every found payload is sent as UTF-8 text, including decoded binary content; the
                // file name comes from the entry, with "txt" passed to getNameWithExtension.
                String contentType = "text/plain;charset=UTF-8";
                httpServletResponse.addHeader(HttpHeaders.CONTENT_TYPE, contentType);
                httpServletResponse.addHeader(HttpHeaders.CONTENT_DISPOSITION, contentDisposition);
            } else {
                // These messages are written as the body without any Content-Disposition header,
                // and they tell apart an entry that has no payload from an id that matched
                // nothing.
                payload = blobStoreEntry != null ?
                        "Payload is empty".getBytes(StandardCharsets.UTF_8) :
                        "Document wasn't found".getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception ex) {
            // Any exception from lookup, decompression, encoding or decoding is logged and its
            // message becomes the body, so such failures reach the client as text rather than
            // propagating from this method.
            log.error("Cannot download payload with by id {}: ", id, ex);
            payload = ExceptionUtils.getMessage(ex).getBytes(StandardCharsets.UTF_8);
        }
        IOUtils.write(payload, httpServletResponse.getOutputStream());
    }
}
