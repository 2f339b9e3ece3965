/*
 * Serializes a migration's request to JSON and stores it as a new blob store entry, then adds the
 * migrated iFlows and the entry's id to the context's progress log. It runs as a Camel bean step:
 * the body is the process context, which is returned unchanged apart from the log line, and
 * batchMode comes from the exchange header and is passed to the DAO.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessContext;

import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.springframework.stereotype.Service;

/**
 * Stores the settings of a migration, its request as the migration ran it (target agent and
 * package, the check it migrated with the previewed iFlows, deployment), as JSON in a blob store
 * entry of type MIGRATION_SETTINGS; the process log names the entry.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MigrationSettingsService {

    private final BlobStoreEntryDao blobStoreEntryDao;
    private final ObjectMapper jsonObjectMapper;

    public MigrationProcessContext saveMigrationSettings(@Body MigrationProcessContext context, @Header("batchMode") boolean batchMode)
        throws JsonProcessingException {
        BlobStoreEntry settings = new BlobStoreEntry();
        settings.setOrganizationId(context.getOrganizationId());
        settings.setEntryType(BlobStoreEntryType.MIGRATION_SETTINGS);
        settings.setCreationDate(new Date());
        // Only the request is stored, not the rest of the context; if serialization fails,
        // JsonProcessingException is thrown before anything is inserted.
        settings.setPayload(jsonObjectMapper.writeValueAsBytes(context.getMigrationRequest()));
        // The size is the length of the serialized bytes, so a 1,200-byte JSON gives 1200.
        settings.setPayloadSize(settings.getPayload().length);
        blobStoreEntryDao.insert(settings, batchMode);
        // The id is read only after insert, so the log names the entry as the DAO left it; an
        // empty migrated list leaves nothing after the colon.
        context.logProgress(String.format("Migrated iFlows: %s; the migration settings are saved as %s", String.join(", ", context.getMigratedIflows()),
            settings.getId()));
        return context;
    }
}
