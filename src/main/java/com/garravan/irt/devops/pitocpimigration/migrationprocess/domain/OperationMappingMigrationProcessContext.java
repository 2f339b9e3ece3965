/*
 * Carries one operation mapping migration: the fixed request, the CPI agent it targets and the
 * tracked object of the iFlow it changes. Both of these must be set before the post-migration
 * synchronization request is prepared.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A migration of a checked operation mapping into an iFlow.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class OperationMappingMigrationProcessContext extends MigrationProcessAbstractContext {

    private final OperationMappingMigrationRequest operationMappingMigrationRequest;

    /**
     * JsonIgnore keeps the agent out of the context's JSON form.
     */
    @JsonIgnore
    private Agent targetAgent;

    /**
     * Its name is the only iFlow listed for the post-migration check, and JsonIgnore keeps it out
     * of the JSON form.
     */
    @JsonIgnore
    private TrackedObject iflowTrackedObject;

    public OperationMappingMigrationProcessContext(String requestId, String organizationId, OperationMappingMigrationRequest request) {
        super(requestId, organizationId);
        this.operationMappingMigrationRequest = request;
    }

    @Override
    public OperationMappingMigrationRequest getProcessRequest() {
        return operationMappingMigrationRequest;
    }

    @Override
    public String getProcessTitle() {
        return "Operation mapping migration";
    }
}
