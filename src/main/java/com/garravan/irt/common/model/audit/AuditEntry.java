/*
 * Audit record of one event: its organization and group, its type, name and level, the message,
 * who created it, and a JSON string of extra data, plus links to the entities it concerns. The
 * extra data lives in two forms, the raw additionalData string and a lazily parsed AdditionalData
 * object. Readers go through getDeserializedAdditionalData; writers change that object and then
 * call serializeAdditionalData to write it back into the string. setAdditionalData drops the
 * parsed copy, so the next read parses the new text.
 */
package com.garravan.irt.common.model.audit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One audited event with the links to the objects it concerns. The id is assigned on creation, so
 * links can be built before the entry is stored.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = "deserializedAdditionalData")
public class AuditEntry extends AbstractEntity {

    private String organizationId;
    private String groupId;
    private EventType eventType;
    private EventName eventName;
    private EventLevel eventLevel;
    private String messageHeader;
    private String message;
    private String createdBy;
    private Date creationDate;
    private String additionalData;

    /**
     * Left out of JSON and of toString, so only the additionalData string carries this data.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    private List<EntityToAuditEntryLink> entityToAuditEntryLinks = new ArrayList<>();

    public AuditEntry() {
        setId(UUID.randomUUID().toString());
    }

    /**
     * Parsed once and cached; changes reach additionalData only through serializeAdditionalData.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = readJson(additionalData, AdditionalData.class, AdditionalData::new, "AuditEntry");
        }
        return deserializedAdditionalData;
    }

    public void serializeAdditionalData() {
        additionalData = writeJson(getDeserializedAdditionalData(), "AuditEntry");
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache first keeps a later getDeserializedAdditionalData from returning data
        // parsed from the old string.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    @Getter
    @Setter
    @ToString
    public static class AdditionalData implements Serializable {

        private PiModuleManagementAuditEventData piModuleManagementAuditEventData;
    }
}
