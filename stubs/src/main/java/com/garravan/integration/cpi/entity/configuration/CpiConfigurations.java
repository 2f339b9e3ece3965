// Stands in for the maker's client library (com.garravan.integration): build numbers of the components of a Cloud Integration tenant.
package com.garravan.integration.cpi.entity.configuration;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class CpiConfigurations {
    private String tenantBuildNumber;
    private String cloudIntegrationBuildNumber;
    private String cloudIntegrationRunTimeBuildNumber;
    private String integrationAdvisorBuildNumber;
    private String apiManagementBuildNumber;
}
