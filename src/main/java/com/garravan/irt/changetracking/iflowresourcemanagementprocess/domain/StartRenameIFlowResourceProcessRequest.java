/*
 * Carries everything needed to start renaming a resource inside an IFlow: who asked, in which
 * organization, the new name, the resource and its parent IFlow identifiers, and the agent used to
 * reach CPI. Lombok generates the accessors, constructors, builder and toString.
 */
package com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.Agent;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString(exclude = "cpiAgent")
public class StartRenameIFlowResourceProcessRequest implements Serializable {

    private String requestId;

    private String currentUserName;

    private String currentUserTechnicalId;

    private String organizationId;

    private boolean useBatchSqlSession;

    private String newName;

    private boolean skipInitialSynchronization;

    private String resourceTrackedObjectId;
    private String iflowTechnicalName;
    private String packageTechnicalName;
    private String iflowTrackedObjectGroupId;

    /**
     * The agent is left out of JSON serialization and out of toString output.
     */
    @JsonIgnore
    private Agent cpiAgent;
}
