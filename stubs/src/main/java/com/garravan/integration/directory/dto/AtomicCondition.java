// Stands in for the maker's client library (com.garravan.integration, PI Integration Directory): written from its callers.
package com.garravan.integration.directory.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One comparison of a routing condition, e.g. XPath EQ constant.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class AtomicCondition implements Serializable {

    private String operator;
    private Extractor leftExtractor;
    private Extractor rightExtractor;
}
