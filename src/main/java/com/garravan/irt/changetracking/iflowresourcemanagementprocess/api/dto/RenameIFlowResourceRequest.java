/*
 * Carries the resource to rename, its new name, the requesting user, the organization and the
 * synchronization and batch options.
 */
package com.garravan.irt.changetracking.iflowresourcemanagementprocess.api.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Asks to rename a script or mapping (resourceTrackedObjectId) inside the iFlow that holds it.
 */
@Getter
@Setter
@ToString
public class RenameIFlowResourceRequest {

    private String resourceTrackedObjectId;
    private String newName;
    /**
     * When true, the request asks that no synchronization be run before the renaming.
     */
    private boolean skipInitialSynchronization;
    private String currentUserName;
    private String currentUserTechnicalId;
    private String organizationId;
    private boolean useBatchSqlSession;
}
