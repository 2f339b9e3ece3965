// Stands in for the maker's client library (com.garravan.integration): an integration package of a Cloud Integration tenant.
package com.garravan.integration.cpi.entity.designtime_artifacts;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class IntegrationPackage {
    private String externalId;
    private String technicalName;
    private String displayedName;
    private String shortDescription;
    private String vendor;
    private String version;
    private Date creationDate;
    private Date modificationDate;
}
