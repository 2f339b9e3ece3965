/*
 * Carries one operation mapping migration check: a fixed request, the preview set when the check
 * completes, and the bundle files of the iFlow ordered by path in a TreeMap.
 * MigrationPostProcessingService finds this context by the archive name of an operation mapping
 * migration request and takes the CPI resources from its preview.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.devops.pitocpimigration.dto.response.OperationMappingMigrationPreview;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;

import java.util.Map;
import java.util.TreeMap;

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

    /**
     * Null until the check has completed; post-processing reads its CPI resources from here.
     */
    private OperationMappingMigrationPreview operationMappingMigrationPreview;

    /**
     * The files the iFlow gets beside its model, by their path in the bundle.
     */
    @JsonIgnore
    @ToString.Exclude
    private final Map<String, byte[]> iflowResources = new TreeMap<>();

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
