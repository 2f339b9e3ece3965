/*
 * Base of the check and migration contexts that MigrationProcessManager hands out by request id.
 * Each subclass returns its own typed request and a fixed title.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.progress.AbstractProgressResult;

import lombok.ToString;

/**
 * Progress of a migration process, found by its request id while the process runs and after.
 */
@ToString(callSuper = true)
public abstract class MigrationProcessAbstractContext extends AbstractProgressResult {

    protected MigrationProcessAbstractContext(String requestId, String organizationId) {
        super(requestId, organizationId);
    }

    /**
     * Narrowed in each subclass to the request type it was constructed with.
     */
    public abstract AbstractProcessRequest getProcessRequest();

    public abstract String getProcessTitle();
}
