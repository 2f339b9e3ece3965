/*
 * Exposes three JSON endpoints under /api that return payload data wrapped in a ResponseDto under
 * the "data" key. The two GET endpoints first ask the user facade for the caller's organization
 * id, then pass that id together with the path id to the blob-store facade. The POST endpoint
 * instead hands the uploaded zip's bytes straight to the blob-store facade.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.facade.BlobStoreEntryServiceFacade;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.FileContentDetails;
import com.garravan.irt.rest.dto.ResponseDto;

import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@RestController
@RequestMapping("/api")
@RequiredArgsConstructor
@Slf4j
public class PayloadController {

    /**
     * Both final fields are set through the constructor that Lombok generates, so the controller
     * cannot be built without its two facades.
     */
    private final UserServiceFacade userServiceFacade;
    private final BlobStoreEntryServiceFacade blobStoreEntryServiceFacade;

    @GetMapping(
        value = "/payload/{payloadId}",
        produces = APPLICATION_JSON_VALUE,
        consumes = APPLICATION_JSON_VALUE
    )
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto getObjectPayload(
        @PathVariable("payloadId") String payloadId
    ) {
        log.debug("GET /api/payload/{}", payloadId);
        // The organization id is fetched first because the blob-store lookup takes it together
        // with the payload id; getZipFirstFile follows the same two-step order.
        String organizationId = userServiceFacade.retrieveOrganizationId();
        BlobStoreEntry payload = blobStoreEntryServiceFacade.getBlobStoreEntryWithStringifiedPayload(payloadId, organizationId);
        // The entry goes under the "data" key; since HashMap accepts null values, a null from the
        // facade would still be stored as "data" mapped to null.
        return ResponseDto.create().data(payload);
    }

    @GetMapping(
        value = "/zip-payload/{payloadId}/first-file",
        produces = APPLICATION_JSON_VALUE,
        consumes = APPLICATION_JSON_VALUE
    )
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto getZipFirstFile(
        @PathVariable("payloadId") String payloadId
    ) {
        log.debug("GET /api/zip-payload/{}/first-file", payloadId);
        String organizationId = userServiceFacade.retrieveOrganizationId();
        // Uses the same path id as the payload endpoint, but the facade returns FileContentDetails
        // for the first file of the zip rather than a BlobStoreEntry.
        FileContentDetails fileContentDto = blobStoreEntryServiceFacade.getFirstFileOfZip(payloadId, organizationId);
        return ResponseDto.create().data(fileContentDto);
    }

    @PostMapping(
        value = "/zip-payload/first-file",
        consumes = "multipart/form-data",
        produces = APPLICATION_JSON_VALUE
    )
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto getFirstFileFromZip(
        @RequestPart("zipFile") MultipartFile zipFile
    ) throws IOException {
        // getBytes reads the whole upload into memory and may throw IOException, which propagates
        // out of the method. No organization id is looked up on this path, because this facade
        // overload takes only the bytes.
        FileContentDetails fileContent = blobStoreEntryServiceFacade.getFirstFileOfZip(zipFile.getBytes());
        return ResponseDto.create().data(fileContent);
    }
}
