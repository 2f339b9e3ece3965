/*
 * Loads blob store entries of an organization and turns them into displayable content. This is
 * either readable payload text with headers, or the first file of a stored ZIP archive. Data store
 * attachments are parsed into body and headers, while other entry types are stringified by the
 * entry itself. The two getFirstFileOfZip variants share createFileContentDetails: one loads and
 * Base64-decodes a stored entry first, the other takes bytes already in memory.
 */
package com.garravan.irt.service;

import com.garravan.integration.cpi.entity.data_store_entry.DataStoreEntryPayload;
import com.garravan.integration.cpi.response_parser.DataStoreEntryParser;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.BlobStoreEntryServiceFacade;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.FileContentDetails;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.hcp.integration.util.CpiDtoMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
@RequiredArgsConstructor
@Slf4j
public class BlobStoreService implements BlobStoreEntryServiceFacade {

    private final BlobStoreEntryDao blobStoreEntryDao;

    public BlobStoreEntry getBlobStoreEntryWithStringifiedPayload(String payloadId, String organizationId) {
        log.debug("#getBlobStoreEntryWithStringifiedPayload(String payloadId, String organizationId): {}, {}", payloadId, organizationId);
        boolean batchMode = false;

        Assert.notNull(payloadId, "Payload Id cannot be null");
        BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(payloadId, organizationId, batchMode);
        if (payload == null) {
            throw new ApplicationException(String.format("Cannot find payload with id %s", payloadId));
        }
        // For attachments, the parsed body bytes are read as UTF-8 and the parsed headers are
        // mapped into message headers.
        if (BlobStoreEntryType.DATA_STORE_ENTRY_ATTACHMENT.equals(payload.getEntryType())) {
            DataStoreEntryPayload dataStoreEntryPayload = DataStoreEntryParser.parseDataStoreEntryPayload(payload.getDecompressedPayload());
            String body = new String(dataStoreEntryPayload.getBody(), StandardCharsets.UTF_8);
            payload.setStringifiedPayload(body);
            payload.setMessageHeaders(CpiDtoMapper.INSTANCE.messageRunStepPropertiesToRunStepProperties(dataStoreEntryPayload.getHeaders()));
        } else {
            payload.stringifyPayload();
        }
        // clearPayload is called only after the text form and headers are set, because both are
        // derived from the payload.
        payload.clearPayload();
        return payload;
    }

    public FileContentDetails getFirstFileOfZip(String payloadId, String organizationId) {
        Assert.notNull(payloadId, "Payload Id cannot be null");
        BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(payloadId, organizationId, false);

        if (payload == null) {
            throw new ApplicationException("Cannot find payload with id " + payloadId);
        }

        // The extension from the additional data is compared case-sensitively with "zip", so an
        // entry marked "ZIP" is rejected.
        if (!payload.getDeserializedAdditionalData().getExtension().equals("zip")) {
            throw new ApplicationException("Payload with id " + payloadId + " is not zip");
        }

        // The stored payload holds the archive as Base64 text, so it is decompressed, read as
        // UTF-8, and decoded back into ZIP bytes.
        String b64Zip = new String(payload.getDecompressedPayload(), StandardCharsets.UTF_8);

        byte[] zipBytes = Base64.getDecoder().decode(b64Zip);

        return createFileContentDetails(zipBytes);
    }

    public FileContentDetails getFirstFileOfZip(byte[] zipBytes) {
        Assert.notNull(zipBytes, "Payload cannot be null");

        return createFileContentDetails(zipBytes);
    }

    /**
     * Only the first non-directory entry is read, and later entries are ignored. For example, an
     * archive with "docs/" followed by "docs/a.csv" returns the bytes of a.csv with type "csv". An
     * archive holding only directories, or nothing, raises ApplicationException.
     */
    private static FileContentDetails createFileContentDetails(byte[] zipBytes) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(zipBytes);
             ZipInputStream zis = new ZipInputStream(bais);
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

            // skip directory entries until the first file
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null && entry.isDirectory()) {
            }

            if (entry == null) {
                throw new ApplicationException("ZIP archive contains no files");
            }

            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 at the end of the current entry, so the loop copies only this one
            // file.
            while ((len = zis.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            byte[] firstFileData = baos.toByteArray();
            String type = determineFileType(entry.getName());

            return new FileContentDetails(firstFileData, type);
        } catch (IOException e) {
            throw new ApplicationException("Error extracting first file from ZIP", e);
        }
    }

    /**
     * Returns the lower-cased text after the last dot, or "text" when no usable extension exists.
     * For example, "report.JSON" gives "json", while ".env" (dot at index 0) and "file." (trailing
     * dot) both give "text".
     */
    private static String determineFileType(String fileName) {
        String ext = "text";
        int idx = fileName.lastIndexOf('.');
        if (idx > 0 && idx < fileName.length() - 1) {
            ext = fileName.substring(idx + 1).toLowerCase();
        }
        return ext;
    }

}
