/*
 * An entity recording one change the tool made on a system: organization, agent, object type and
 * name, change time, and the tool user behind it. The all-field constructor fills every column at
 * once, while the no-args constructor and the setters allow filling it field by field. ChangeType
 * separates version changes from deployment changes.
 */
package com.garravan.irt.common.model.ctt;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A change the tool itself made on a system (new version, deployment). The next synchronization
 * matches it with the object to record the tool user instead of the technical API user.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class ObjectVersionChangedByGarravan extends AbstractEntity {

    private String organizationId;
    private String agentId;
    private ChangeType changeType;
    private TrackedObjectType objectType;
    private String objectName;
    private Date lastChangeDate;
    /**
     * Holds the tool user to record in place of the technical API user.
     */
    private String changedByGarravanUser;

    public ObjectVersionChangedByGarravan(String organizationId, String agentId, ChangeType changeType, TrackedObjectType objectType,
                                          String objectName, Date lastChangeDate, String changedByGarravanUser) {
        this.organizationId = organizationId;
        this.agentId = agentId;
        this.changeType = changeType;
        this.objectType = objectType;
        this.objectName = objectName;
        this.lastChangeDate = lastChangeDate;
        this.changedByGarravanUser = changedByGarravanUser;
    }

    public enum ChangeType {
        NEW_VERSION,
        DEPLOYED,
        UNDEPLOYED;

        /**
         * Groups DEPLOYED and UNDEPLOYED and leaves out NEW_VERSION. Arrays.asList returns a
         * fixed-size list, so callers can't add to it or remove from it.
         */
        public static List<ChangeType> deploymentTypes() {
            return Arrays.asList(DEPLOYED, UNDEPLOYED);
        }
    }
}
