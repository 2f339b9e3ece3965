/*
 * Carries the input for checking how one operation mapping would be migrated. validate requires
 * the mapping id and agent id in every case, then chooses further required fields by b2bMode. In
 * B2B mode it inspects the flags of b2bMigrationRequestData; otherwise it needs only the tracked
 * iflow id. All failures are reported together by the final throw.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationRequestData;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class OperationMappingMigrationCheckRequest extends AbstractProcessRequest {

    // mandatory
    private String operationMappingId;

    // mandatory
    private String cpiAgentId;

    /**
     * Required only when b2bMode is false.
     */
    private String iflowTrackedObjectId;

    private List<CpiResource> cpiResources;

    private boolean embedOperationMappingAsLocalProcess;

    private boolean replaceExistingLocalProcess;

    private boolean b2bMode;

    private B2BMigrationRequestData b2bMigrationRequestData;

    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "OperationMappingMigrationCheckRequest is not valid: ");
        validator.requireStringIsNotBlank(operationMappingId, "operationMappingId must be defined");
        validator.requireStringIsNotBlank(cpiAgentId, "cpiAgentId must be defined");

        if (b2bMode) {
            validator.requireObjectIsNotNull(b2bMigrationRequestData, "b2bMigrationRequestData must be defined");
            // Guards the nested getters against null; a missing object is already reported by the
            // check just above.
            if (b2bMigrationRequestData != null) {
                validator.requireStringIsNotBlank(b2bMigrationRequestData.getSelectedAgreementTemplateGroupId(), "selectedAgreementTemplateGroupId must be defined");

                // A generic mapping needs only a non-null postfix, which may be blank since only
                // null is checked. Otherwise both the company and partner-profile selections need
                // a non-blank id and a non-null object.
                if (b2bMigrationRequestData.isCreateGenericMapping()) {
                    validator.requireObjectIsNotNull(b2bMigrationRequestData.getGenericPostfix(), "genericPostfix must be defined");
                } else {
                    validator.requireStringIsNotBlank(b2bMigrationRequestData.getSelectedPartnerProfileGroupId(), "selectedPartnerProfileGroupId must be defined");
                    validator.requireStringIsNotBlank(b2bMigrationRequestData.getSelectedCompanySystemId(), "selectedCompanySystemId must be defined");
                    validator.requireObjectIsNotNull(b2bMigrationRequestData.getSelectedCompanySystem(), "selectedCompanySystem must be defined");
                    validator.requireStringIsNotBlank(b2bMigrationRequestData.getSelectedPartnerProfileSystemId(), "selectedPartnerProfileSystemId must be defined");
                    validator.requireObjectIsNotNull(b2bMigrationRequestData.getSelectedPartnerProfileSystem(), "selectedPartnerProfileSystem must be defined");
                }
                // Checked independently of createGenericMapping, so when both flags are true both
                // the postfix and this item id are required.
                if (b2bMigrationRequestData.isUseGenericMapping()) {
                    validator.requireObjectIsNotNull(b2bMigrationRequestData.getB2bMigrationItemIdForWhichGenericMappingWasCreated(), "b2bMigrationItemIdForWhichGenericMappingWasCreated must be defined");
                }
            }
        } else {
            validator.requireStringIsNotBlank(iflowTrackedObjectId, "iflowTrackedObjectId must be defined");
        }

        validateCommonParams(validator);

        validator.throwIfAtLeastOneErrorRegistered();
    }

}
