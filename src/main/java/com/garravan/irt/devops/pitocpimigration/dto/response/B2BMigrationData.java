/*
 * Mutable bean grouping companies and subsidiaries, their agreement templates and partner
 * profiles, with no-argument and all-argument constructors, getters, setters and toString from
 * Lombok.
 */
package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
public class B2BMigrationData {

    private List<TrackedObjectShortInfo> companiesAndSubsidiaries;

    /**
     * Keyed by company or subsidiary group id, each value listing that group's agreement
     * templates.
     */
    private Map<String, List<TrackedObjectShortInfo>> companyOrSubsidiaryGroupIdToAgreementTemplates;

    private List<TrackedObjectShortInfo> partnerProfiles;
}
