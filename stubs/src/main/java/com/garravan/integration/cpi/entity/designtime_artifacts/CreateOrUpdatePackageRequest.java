// Stands in for the maker's client library (com.garravan.integration): the data of an integration package to create.
package com.garravan.integration.cpi.entity.designtime_artifacts;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class CreateOrUpdatePackageRequest {
    private String technicalName;
    private String displayName;
    private String shortDescription;
    private String vendor;
    private String version;
}
