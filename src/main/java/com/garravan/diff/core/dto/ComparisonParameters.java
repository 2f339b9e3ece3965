/*
 * Mutable holder of comparison settings whose accessors Lombok generates.
 */
package com.garravan.diff.core.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ComparisonParameters {
    private String expectedMessageEncoding;
    private String actualMessageEncoding;
    private int[] arrayOfCountsCharsInComparingBlock;
    private String groupCorrelationKey;
    private String messageCorrelationKey;
    private boolean ignoreXmlAttributes;
    /**
     * Whitespace trimming in XML starts enabled, and every other flag starts false.
     */
    private boolean trimWhitespacesInXml = true;
    private boolean compareXmlAttributes;
}
