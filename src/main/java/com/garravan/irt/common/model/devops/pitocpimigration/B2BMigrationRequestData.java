/*
 * Carries the choices made for one B2B migration request: selected groups, generic-mapping flags,
 * and the system, type-system and channel picks for the company and partner profile sides. Lombok
 * supplies the accessors, and three hand-written getters expose the ids of the selected scenario
 * and channels.
 */
package com.garravan.irt.common.model.devops.pitocpimigration;

import com.garravan.integration.tpm.entity.B2BScenarioInAgreementTemplate;
import com.garravan.integration.tpm.entity.trading.Channel;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class B2BMigrationRequestData implements Serializable {

    private String selectedCompanyOrSubsidiaryGroupId;
    private String selectedAgreementTemplateGroupId;
    private String selectedPartnerProfileGroupId;

    private boolean createGenericMapping;
    private String genericPostfix;
    private boolean useGenericMapping;
    private String b2bMigrationItemIdForWhichGenericMappingWasCreated;

    private String selectedCompanySystemId;
    /**
     * Fully qualified so it does not clash with java.lang.System, which Java imports implicitly.
     */
    private com.garravan.integration.tpm.entity.trading.System selectedCompanySystem;
    private String selectedCompanyTypeSystemId;
    private String selectedCompanyTypeSystemVersionId;
    private String companyTypeSystemIdentifierOnCompanySide;

    private String selectedPartnerProfileSystemId;
    private com.garravan.integration.tpm.entity.trading.System selectedPartnerProfileSystem;
    private String selectedPartnerProfileTypeSystemId;
    private String selectedPartnerProfileTypeSystemVersionId;
    private String partnerProfileTypeSystemIdentifierOnPartnerProfileSide;
    private String partnerProfileTypeSystemIdentifierOnCompanySide;
    private String companyTypeSystemIdentifierOnPartnerProfileSide;

    private B2BScenarioInAgreementTemplate selectedB2BScenario;
    private Channel selectedCompanyChannel;
    private Channel selectedPartnerProfileChannel;

    /**
     * Derived rather than stored: returns the scenario's object id, or null when no scenario is
     * selected, so callers need no null check on selectedB2BScenario.
     */
    public String getSelectedB2bScenarioId() {
        return selectedB2BScenario != null ? selectedB2BScenario.getObjectId() : null;
    }

    /**
     * The company channel uses the same null-guarded lookup, and the partner profile getter below
     * does likewise.
     */
    public String getSelectedCompanyChannelId() {
        return selectedCompanyChannel != null ? selectedCompanyChannel.getId() : null;
    }

    public String getSelectedPartnerProfileChannelId() {
        return selectedPartnerProfileChannel != null ? selectedPartnerProfileChannel.getId() : null;
    }

}
