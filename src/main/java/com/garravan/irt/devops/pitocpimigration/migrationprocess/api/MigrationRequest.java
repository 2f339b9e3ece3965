/*
 * Describes a request to migrate the iFlows of a finished migration check into a package of a CPI
 * agent, with a flag for deploying them afterwards. validate must pass before the request is used.
 * iflowDataList starts empty, and the build step fills it with each previewed iFlow that is
 * migrated.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationPreview;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Migrates the iFlows a check prepared (its input data archive) into a package of a CPI agent,
 * deploying them when asked.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class MigrationRequest extends AbstractProcessRequest {

    // mandatory
    private String cpiAgentId;

    // mandatory
    private String packageName;

    // mandatory: the id of the check process whose preview is migrated
    private String checkProcessId;

    private boolean deployIFlow;

    private List<MigrationPreview.IFlowPreviewData> iflowDataList;

    /**
     * Created on first access, so it never returns null and callers may add to it directly.
     */
    public List<MigrationPreview.IFlowPreviewData> getIflowDataList() {
        if (iflowDataList == null) {
            iflowDataList = new ArrayList<>();
        }
        return iflowDataList;
    }

    public void validate() {
        // Each check below registers its message, and the last call throws one
        // IllegalArgumentException that reports every missing field behind this prefix.
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "MigrationRequest is not valid: ");
        validator.requireStringIsNotBlank(cpiAgentId, "cpiAgentId must be defined");
        validator.requireStringIsNotBlank(packageName, "packageName must be defined");
        validator.requireStringIsNotBlank(checkProcessId, "checkProcessId must be defined");
        // The superclass adds its own checks to the same validator, so their errors are reported
        // in the same exception.
        validateCommonParams(validator);
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
