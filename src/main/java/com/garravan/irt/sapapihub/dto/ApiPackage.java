/*
 * Holds one catalog entry, binding the capitalised JSON keys TechnicalName, DisplayName and
 * Description to fields; any other key in an entry is ignored instead of failing the conversion.
 */
package com.garravan.irt.sapapihub.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An API package of the SAP API Business Hub catalog.
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiPackage {

    @JsonProperty("TechnicalName")
    private String technicalName;
    @JsonProperty("DisplayName")
    private String displayName;
    @JsonProperty("Description")
    private String description;
}
