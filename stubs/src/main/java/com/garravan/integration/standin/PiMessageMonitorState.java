// Stands in for the SAP system: the messages one PI/PO system holds (adapter framework message entries with their logged versions, and messages recorded by the IRT component), in memory.
package com.garravan.integration.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The stored messages of one system by id, each with its payload, checksum, creation date and metadata;
 * and the message entries of its adapter framework (message monitor) with their logged payload versions.
 */
public class PiMessageMonitorState {

    static final String ERROR_STATUS = "systemError";

    private final List<MessageEntry> messageEntries = new ArrayList<>();

    private final Map<String, StoredEntry> storedMessages = new LinkedHashMap<>();

    /** Alert consumer to the keys of the entries in error whose alert it was handed. */
    private final Map<String, Set<String>> alertedMessageKeys = new HashMap<>();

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

    /**
     * Adds a message entry; its key is made from its id and direction when unset.
     */
    public synchronized MessageEntry addMessageEntry(MessageEntry entry) {
        if (entry.getMessageKey() == null) {
            entry.setMessageKey(entry.getMessageId() + "\\" + entry.getDirection() + "\\" + messageEntries.size() + "\\"
                + Objects.toString(entry.getQualityOfService(), "EO") + "\\0\\");
        }
        messageEntries.add(entry);
        return entry;
    }

    /**
     * The entries that match, newest first.
     */
    public synchronized List<MessageEntry> findMessageEntries(Predicate<MessageEntry> filter) {
        return messageEntries.stream().filter(filter)
            .sorted(Comparator.comparing(MessageEntry::getStartTime, Comparator.nullsFirst(Comparator.reverseOrder()))).toList();
    }

    /**
     * Sets the status of the entry with the key; false when there is none.
     */
    public synchronized boolean changeStatus(String messageKey, String status) {
        Optional<MessageEntry> entry = messageEntries.stream().filter(e -> messageKey.equals(e.getMessageKey())).findFirst();
        entry.ifPresent(e -> e.setStatus(status));
        return entry.isPresent();
    }

    /**
     * The entries in error ("systemError") whose alert the consumer was not handed yet, in the order they were added; each is handed once.
     */
    public synchronized List<MessageEntry> takeAlerts(String consumerId) {
        Set<String> alerted = alertedMessageKeys.computeIfAbsent(consumerId, key -> new HashSet<>());
        // Here every entry in error yields an alert for every consumer that asks, while in SAP PI
        // a consumer only gets the alerts created by an alert rule that names it.
        return messageEntries.stream().filter(e -> ERROR_STATUS.equals(e.getStatus()) && alerted.add(e.getMessageKey())).toList();
    }

    /**
     * Delivers the entry with the key again: true, and its status "success", when it is in error and not best effort
     * (synchronous); a later error of it raises a new alert.
     */
    public synchronized boolean resend(String messageKey) {
        Optional<MessageEntry> entry = messageEntries.stream().filter(e -> messageKey.equals(e.getMessageKey())
            && ERROR_STATUS.equals(e.getStatus()) && e.isRestartable()).findFirst();
        entry.ifPresent(e -> {
            e.setStatus("success");
            alertedMessageKeys.values().forEach(keys -> keys.remove(messageKey));
        });
        return entry.isPresent();
    }

    /**
     * A message entry: ids, direction, status, parties, interfaces, start time and its logged versions (e.g. "BI", "AM") by name.
     */
    @Getter
    @Setter
    public static class MessageEntry {
        private String messageId;
        private String messageKey;
        private String parentId;
        private String referenceId;
        private String correlationId;
        private String direction = "OUTBOUND";
        private String status = "success";
        private String qualityOfService = "EO";
        private String protocol = "XI";
        private String connectionName;
        private String scenarioIdentifier;
        private String senderParty;
        private String senderName;
        private String senderInterfaceName;
        private String senderInterfaceNamespace;
        private String receiverParty;
        private String receiverName;
        private String receiverInterfaceName;
        private String receiverInterfaceNamespace;
        private Date startTime = new Date();
        private Map<String, byte[]> versions = new LinkedHashMap<>();
        /** The error of an entry in error: category, code and text. */
        private String errorCategory;
        private String errorCode;
        private String errorText;

        /**
         * Best effort (synchronous) messages cannot be delivered again.
         */
        public boolean isRestartable() {
            return !"BE".equals(qualityOfService);
        }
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
