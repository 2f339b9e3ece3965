/*
 * Shared by the build, upload, deploy and post-processing steps, which reload it by request id. It
 * fixes the request and holds the target agent and the package the uploads go to.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationRequest;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A migration of checked PI scenarios into iFlows of a CPI package; migratedIflows names the
 * iFlows uploaded so far.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class MigrationProcessContext extends MigrationProcessAbstractContext {

    private final MigrationRequest migrationRequest;

    /**
     * JsonIgnore keeps the agent out of the context's JSON form.
     */
    @JsonIgnore
    private Agent targetAgent;

    /**
     * Must be set before the uploads start, because uploadIFlow reads its technical name,
     * displayed name and external id.
     */
    private IntegrationPackage integrationPackage;

    /**
     * uploadIFlow adds a name only after its upload call returns, so a failed upload is not
     * listed.
     */
    private final List<String> migratedIflows = new ArrayList<>();

    public MigrationProcessContext(String requestId, String organizationId, MigrationRequest migrationRequest) {
        super(requestId, organizationId);
        this.migrationRequest = migrationRequest;
    }

    @Override
    public MigrationRequest getProcessRequest() {
        return migrationRequest;
    }

    @Override
    public String getProcessTitle() {
        return "Migration";
    }
}
