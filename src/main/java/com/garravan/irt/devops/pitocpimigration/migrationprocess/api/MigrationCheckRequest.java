/*
 * Carries the input for checking a migration of one integration object: target agent and package,
 * iflow name prefixes, per-inbound-iflow data, XSLT keys, receiver settings and resources. Lombok
 * generates the accessors, but the inbound list getter is hand-written so it never returns null,
 * and the other methods read the list through it. validate runs its field checks and ends with a
 * single throw if any check failed.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MigrationCheckRequest extends AbstractProcessRequest {

    private String piIntegrationObjectId;

    // mandatory
    private String cpiAgentId;

    private String iflowTechnicalNamePrefix;

    private String iflowDisplayedNamePrefix;

    private boolean initialCheck;

    private List<IFlowMigrationData> inboundIflowMigrationDataList;

    // mandatory
    private String packageName;

    private List<XsltKeyWithFilePath> xsltKeysWithFilePath;

    private List<ReceiverSettings> receiverSettingsList;

    private List<CpiResource> cpiResources;

    private MigrationOptions migrationOptions;

    /**
     * Puts default MigrationOptions on the request and on each inbound entry that lacks them, so
     * later code can read options without null checks; a null list is first replaced by an empty
     * one and simply yields no iterations.
     */
    public void initProfileTypeIfNull() {
        if (migrationOptions == null) {
            migrationOptions = new MigrationOptions();
        }
        for (IFlowMigrationData iFlowMigrationData : getInboundIflowMigrationDataList()) {
            if (iFlowMigrationData.getMigrationOptions() == null) {
                iFlowMigrationData.setMigrationOptions(new MigrationOptions());
            }
        }
    }

    /**
     * Declaring this getter stops Lombok from generating one. It lazily creates and stores an
     * empty list, so callers can add to the returned list and loops never meet null.
     */
    public List<IFlowMigrationData> getInboundIflowMigrationDataList() {
        if (inboundIflowMigrationDataList == null) {
            inboundIflowMigrationDataList = new ArrayList<>();
        }
        return inboundIflowMigrationDataList;
    }

    @JsonIgnore
    public IFlowMigrationData getFirstIflowMigrationData() {
        return getInboundIflowMigrationDataList().get(0);
    }

    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "MigrationCheckRequest is not valid: ");
        validator.requireStringIsNotBlank(piIntegrationObjectId, "piIntegrationObjectId must be defined");
        validator.requireStringIsNotBlank(cpiAgentId, "cpiAgentId must be defined");
        validator.requireStringIsNotBlank(iflowTechnicalNamePrefix, "iflowTechnicalNamePrefix must be defined");
        validator.requireStringIsNotBlank(iflowDisplayedNamePrefix, "iflowDisplayedNamePrefix must be defined");
        validator.requireStringIsNotBlank(packageName, "packageName must be defined");


        // Reads the field rather than the getter, so a null list is reported as well as an empty
        // one; the loop below uses the getter so a null list doesn't cause a NullPointerException
        // there.
        validator.requireCollectionIsNotEmpty(inboundIflowMigrationDataList, "it must have at least one IFlowMigrationData object");
        for (IFlowMigrationData iFlowMigrationData : getInboundIflowMigrationDataList()) {
            if (iFlowMigrationData.isExcluded()) {
                // excluded entries need no names
                continue;
            }
            validator.requireStringIsNotBlank(iFlowMigrationData.getIflowTechnicalName(), "iflowTechnicalName must be defined for IFlowMigrationData object");
            validator.requireStringIsNotBlank(iFlowMigrationData.getIflowDisplayedName(), "iflowDisplayedName must be defined for IFlowMigrationData object");
        }

        // The inherited common checks use the same validator and must run before the throw below,
        // or their failures would be lost.
        validateCommonParams(validator);

        validator.throwIfAtLeastOneErrorRegistered();
    }

    @Getter
    @Setter
    @ToString
    public static class XsltKeyWithFilePath {
        private XsltKey xsltKey;
        private String migrationTemplateId;
    }

}
