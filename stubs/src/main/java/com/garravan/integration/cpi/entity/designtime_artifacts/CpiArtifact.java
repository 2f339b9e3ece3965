// Stands in for the maker's client library (com.garravan.integration): a designtime artifact (iFlow, mapping, script collection, ...) of an integration package.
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
public class CpiArtifact {
    private String externalId;
    private String technicalName;
    private String displayedName;
    private String description;
    private String version;
    private CpiArtifactType type;
    private String packageTechnicalName;
    private String packageDisplayedName;
    private String packageExternalId;
    private Date creationDate;
    private Date modificationDate;
}
