/*
 * Carried inside AuditEntry.AdditionalData and so stored within its JSON: the channel's tracked
 * object id before the update, its name, direction and adapter type, and the names of related
 * objects.
 */
package com.garravan.irt.common.model.audit;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Details of a PI channel module change, kept in the audit entry's additional data.
 */
@Getter
@Setter
@ToString
public class PiModuleManagementAuditEventData implements Serializable {

    private String channelTrackedObjectIdBeforeUpdate;
    private String channelName;
    private String channelDirection;
    private String adapterType;
    private List<String> relatedIcoOrSaOrRaObjectNames;
}
