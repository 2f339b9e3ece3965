/*
 * Carries the input for running an operation mapping migration into a CPI archive. validate always
 * requires the agent id and archive name. In B2B mode it requires the package, iflow and URL
 * fields; otherwise it requires only the tracked iflow id.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class OperationMappingMigrationRequest extends AbstractProcessRequest {

    // mandatory
    private String cpiAgentId;

    /**
     * Required only when b2bMode is false.
     */
    private String iflowTrackedObjectId;

    // mandatory
    private String archiveName;

    // optional
    private String originalXml;

    // optional
    private String calculatedXml;

    private boolean b2bMode;

    /**
     * In validate this only lifts the agreementName requirement in B2B mode. useGenericMapping is
     * not read there at all.
     */
    private boolean createGenericMapping;

    private boolean useGenericMapping;

    private String packageName;
    private String packageTechnicalName;
    private String agreementName;
    private String iflowName;
    private String iflowProcessDirectUrl;

    private String b2bScenarioName;

    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "OperationMappingMigrationRequest is not valid: ");
        validator.requireStringIsNotBlank(cpiAgentId, "cpiAgentId must be defined");

        if (b2bMode) {
            validator.requireStringIsNotBlank(packageName, "packageName must be defined");
            validator.requireStringIsNotBlank(packageTechnicalName, "packageTechnicalName must be defined");
            if (!createGenericMapping) {
                validator.requireStringIsNotBlank(agreementName, "agreementName must be defined");
            }
            validator.requireStringIsNotBlank(iflowName, "iflowName must be defined");
            validator.requireStringIsNotBlank(iflowProcessDirectUrl, "iflowProcessDirectUrl must be defined");
        } else {
            validator.requireStringIsNotBlank(iflowTrackedObjectId, "iflowTrackedObjectId must be defined");
        }

        // Required in both modes, so it sits outside the branch.
        validator.requireStringIsNotBlank(archiveName, "archiveName must be defined");

        validateCommonParams(validator);

        validator.throwIfAtLeastOneErrorRegistered();
    }

}
