/*
 * Holds one source iFlow and its target iFlows; the update reads the source name, the target
 * names, packages and configuration values, and writes back the source revision and each target's
 * tracked id and revision.
 */
package com.garravan.irt.changetracking.distributionconfig.dto;

import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A source iFlow of an agent distributed as target iFlows: copies of the source's last tracked
 * version, each with its own configuration values. The update records the source version it
 * distributed and the tracked versions of the targets after the post-synchronization.
 */
@Getter
@Setter
@ToString
public class CpiIFlowDistributionConfiguration implements Serializable {

    /**
     * Generated at registration when null.
     */
    private String cpiIFlowDistributionConfigurationId;
    private String sourceIFlowTechnicalName;
    private List<TargetIFlow> targetIFlows = new ArrayList<>();
    /**
     * Set by updateOrAddTargetIFlows only after all targets of the configuration were written.
     */
    private Integer sourceIFlowRevision;

    @Getter
    @Setter
    @ToString
    public static class TargetIFlow implements Serializable {
        /**
         * Also the name under which the copy is looked up after the post-synchronization.
         */
        private String technicalName;
        private String displayedName;
        /**
         * The package of the copy, created when missing; the source's package when empty.
         */
        private String packageTechnicalName;
        /**
         * Uploaded only when not empty.
         */
        private List<CpiExternalConfiguration> configurations = new ArrayList<>();
        /**
         * Together with revision, filled from the target's latest tracked version by
         * updateCpiIFlowDistributionConfigurationModel.
         */
        private String trackedObjectId;
        private Integer revision;
    }
}
