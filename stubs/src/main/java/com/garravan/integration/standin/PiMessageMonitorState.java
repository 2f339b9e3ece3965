// Stands in for the SAP system: the messages one PI/PO system holds (messages recorded by the IRT component), in memory.
package com.garravan.integration.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.Getter;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The stored messages of one system by id, each with its payload, checksum, creation date and metadata.
 */
public class PiMessageMonitorState {

    private final Map<String, StoredEntry> storedMessages = new LinkedHashMap<>();

    public static PiMessageMonitorState of(String systemKey) {
        return SystemStandIns.state(systemKey, PiMessageMonitorState.class, PiMessageMonitorState::new);
    }

    public synchronized String store(byte[] payload, Map<String, String> metadata) {
        String id = UUID.randomUUID().toString();
        storedMessages.put(id, new StoredEntry(id, payload.clone(), DigestUtils.sha256Hex(payload), new Date(), new LinkedHashMap<>(metadata)));
        return id;
    }

    public synchronized List<StoredEntry> find(Collection<String> ids) {
        return ids.stream().map(storedMessages::get).filter(Objects::nonNull).toList();
    }

    public synchronized List<StoredEntry> all() {
        return new ArrayList<>(storedMessages.values());
    }

    public synchronized int delete(Collection<String> ids) {
        return (int) ids.stream().map(storedMessages::remove).filter(Objects::nonNull).count();
    }

    @Getter
    public static class StoredEntry {
        private final String id;
        private final byte[] payload;
        private final String checksum;
        private final Date creationDate;
        private final Map<String, String> metadata;

        StoredEntry(String id, byte[] payload, String checksum, Date creationDate, Map<String, String> metadata) {
            this.id = id;
            this.payload = payload;
            this.checksum = checksum;
            this.creationDate = creationDate;
            this.metadata = metadata;
        }
    }
}
