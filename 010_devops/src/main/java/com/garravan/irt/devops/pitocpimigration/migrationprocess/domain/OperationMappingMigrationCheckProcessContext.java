package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import com.garravan.irt.devops.pitocpimigration.dto.response.OperationMappingMigrationPreview;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A check of an operation mapping's migration; when it is done its preview holds the result.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class OperationMappingMigrationCheckProcessContext extends MigrationProcessAbstractContext {

    private final OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest;

    private OperationMappingMigrationPreview operationMappingMigrationPreview;

    public OperationMappingMigrationCheckProcessContext(String requestId, String organizationId, OperationMappingMigrationCheckRequest request) {
        super(requestId, organizationId);
        this.operationMappingMigrationCheckRequest = request;
    }

    @Override
    public OperationMappingMigrationCheckRequest getProcessRequest() {
        return operationMappingMigrationCheckRequest;
    }

    @Override
    public String getProcessTitle() {
        return "Operation mapping migration check";
    }
}
