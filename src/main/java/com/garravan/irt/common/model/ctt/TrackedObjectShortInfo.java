/*
 * A serializable summary of a tracked object that adds agent, type, group, version and deletion
 * details to the id and name held by GeneralShortInfo. Instances come from the no-argument
 * constructor or from the builder, and two getters derive display values from the stored fields.
 */
package com.garravan.irt.common.model.ctt;

import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class TrackedObjectShortInfo extends GeneralShortInfo implements Serializable {

    private String displayedName;
    private String agentId;
    private TrackedObjectType trackedObjectType;
    private String swcName;
    private String groupId;
    private String version;
    private boolean deleted;

    /**
     * The builder sits on this constructor, so it also accepts id and name and passes them to the
     * parent constructor.
     */
    @Builder
    public TrackedObjectShortInfo(
        String id,
        String name,
        String displayedName,
        String agentId,
        TrackedObjectType trackedObjectType,
        String swcName,
        String groupId,
        String version,
        boolean deleted
    ) {
        super(id, name);
        this.agentId = agentId;
        this.displayedName = displayedName;
        this.trackedObjectType = trackedObjectType;
        this.swcName = swcName;
        this.groupId = groupId;
        this.version = version;
        this.deleted = deleted;
    }

    // Falls back to the technical name when no displayed name is set
    public String getDisplayedName() {
        // Only null triggers the fallback, so an empty displayed name is returned as it is.
        return displayedName == null ? name : displayedName;
    }

    public String getTrackedObjectTypeTitle() {
        // A missing type yields a null title instead of throwing.
        return trackedObjectType != null ? trackedObjectType.getTitle() : null;
    }
}
