/*
 * Serializable bean carrying the state of a finished migration into post-processing. It holds
 * per-iFlow entries, CPI resources, naming prefixes, options, audit fields and optional B2B data.
 * The two list getters create an empty list on first access, so callers can add to them without
 * null checks.
 */
package com.garravan.irt.devops.pitocpimigration.dto.request;

import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MigrationPostProcessingData implements Serializable {

    private String processId;

    private String piIntegrationObjectId;

    private String cpiAgentId;

    private List<IFlowData> iflowDataList;

    private List<CpiResource> cpiResources;

    private String iflowTechnicalNamePrefix;

    private String iflowDisplayedNamePrefix;

    private MigrationOptions migrationOptions;

    private String migratedBy;

    private Date migratedAt;

    private B2BMigrationPostProcessingData b2bMigrationPostProcessingData;

    /**
     * Replaces the Lombok getter so the result is never null. If setIflowDataList(null) was
     * called, the next get installs and returns a fresh empty list.
     */
    public List<IFlowData> getIflowDataList() {
        if (iflowDataList == null) {
            iflowDataList = new ArrayList<>();
        }
        return iflowDataList;
    }

    /**
     * Same lazy initialisation as the iFlow list. The returned list is the stored one, so adding
     * to it changes this object.
     */
    public List<CpiResource> getCpiResources() {
        if (cpiResources == null) {
            cpiResources = new ArrayList<>();
        }
        return cpiResources;
    }

    /**
     * Describes one generated iFlow by technical name and profile type, with maps and ids tying
     * scheduler request-reply steps and PI receivers to iFlow elements.
     */
    @Getter
    @Setter
    @ToString
    @AllArgsConstructor
    public static class IFlowData implements Serializable {
        private String iflowTechnicalName;
        private ProfileType profileType;
        private Map<String, String> piReceiverInfoToIFlowElementId;
        private String messageFlowIdOfRequestReplyRelatedToScheduler;
        private String iflowElementIdAfterRequestReplyRelatedToScheduler;

        /**
         * Sets only the technical name; the profile type, map and element ids stay null until set.
         */
        public IFlowData(String iflowTechnicalName) {
            this.iflowTechnicalName = iflowTechnicalName;
        }

        public IFlowData() {
        }
    }

}
