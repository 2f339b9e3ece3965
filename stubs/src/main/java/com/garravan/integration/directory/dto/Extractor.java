// Stands in for the maker's client library (com.garravan.integration, PI Integration Directory): written from its callers.
package com.garravan.integration.directory.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Where a value of a condition or a receiver comes from: a constant, an XPath into the payload or a context object.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class Extractor implements Serializable {

    private ExtractorTypeCode typeID;
    private String value;
    private String datatype;
    private String contextObjectName;
    private String contextObjectNamespace;
}
