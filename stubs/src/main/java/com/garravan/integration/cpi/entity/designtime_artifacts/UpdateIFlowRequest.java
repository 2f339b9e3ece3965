// Stands in for the maker's client library (com.garravan.integration): the new content of an existing integration flow.
package com.garravan.integration.cpi.entity.designtime_artifacts;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder
@ToString(exclude = "bundledModel")
public class UpdateIFlowRequest {
    private String id;
    private String name;
    private String description;
    private String packageExternalId;
    private String packageTechnicalName;
    private boolean uploadDraftVersion;
    @JsonIgnore
    private byte[] bundledModel;
}
