package com.garravan.irt.common.progress;

import com.garravan.irt.common.util.Validator;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Fields every request of a background process carries: the organization it runs in, the user who
 * started it, and whether its SQL runs in a batch session.
 */
@Getter
@Setter
@ToString
public abstract class AbstractProcessRequest implements Serializable {

    private String organizationId;

    private String currentUserName;

    private String currentUserTechnicalId;

    private boolean useBatchSqlSession;

    /**
     * Registers the common checks on the caller's validator; the caller throws once for all.
     */
    protected void validateCommonParams(Validator<?> validator) {
        validator.requireStringIsNotBlank(organizationId, "organizationId must be defined");
        validator.requireStringIsNotBlank(currentUserName, "currentUserName must be defined");
        validator.requireStringIsNotBlank(currentUserTechnicalId, "currentUserTechnicalId must be defined");
    }
}
