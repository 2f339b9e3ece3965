// Stands in for the maker's client library (com.garravan.integration): the data of an integration flow to upload as a new designtime artifact.
package com.garravan.integration.cpi.entity.designtime_artifacts;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder
@ToString(exclude = "bundledModel")
public class CreateIFlowRequest {
    private String id;
    private String name;
    private String description;
    private String packageExternalId;
    private String packageTechnicalName;
    @JsonIgnore
    private byte[] bundledModel;
}
