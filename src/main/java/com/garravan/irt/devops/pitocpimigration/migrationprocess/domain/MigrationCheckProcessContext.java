/*
 * Carries one migration check from request to result: the request stays fixed, MigrationService
 * sets the preview once every iFlow is converted, and iflowResources collects the files the
 * operation mapping conversion produces. A migration later finds this context by the check's
 * request id and builds its bundles from the preview and these resources. Because iflowResources
 * is a TreeMap, its files are ordered by path.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationPreview;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;

import java.util.Map;
import java.util.TreeMap;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A check of a PI scenario's migration; when it is done its preview holds the iFlow BPMN.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class MigrationCheckProcessContext extends MigrationProcessAbstractContext {

    private final MigrationCheckRequest migrationCheckRequest;

    /**
     * Null until the check has finished; a migration rejects a check whose preview is still null.
     */
    private MigrationPreview migrationPreview;

    /**
     * The files the previewed iFlows get beside their model, by their path in the bundle.
     */
    @JsonIgnore
    @ToString.Exclude
    private final Map<String, byte[]> iflowResources = new TreeMap<>();

    public MigrationCheckProcessContext(String requestId, String organizationId, MigrationCheckRequest migrationCheckRequest) {
        super(requestId, organizationId);
        this.migrationCheckRequest = migrationCheckRequest;
    }

    @Override
    public MigrationCheckRequest getProcessRequest() {
        return migrationCheckRequest;
    }

    @Override
    public String getProcessTitle() {
        return "Migration check";
    }
}
