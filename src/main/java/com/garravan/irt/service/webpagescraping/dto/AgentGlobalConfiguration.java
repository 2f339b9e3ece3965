/*
 * Holds the two XI adapter settings scraped from a system; normalize cleans both values in place.
 */
package com.garravan.irt.service.webpagescraping.dto;

import org.apache.commons.lang3.StringUtils;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The global logging (xiadapter.logger.conf) and staging (xiadapter.stage.conf) settings of the XI
 * adapter of an on-premise system, e.g. "BI=1,VI=2".
 */
@Getter
@Setter
@ToString
public class AgentGlobalConfiguration {

    private String globalIcoLoggingConfiguration;
    private String globalIcoStagingConfiguration;

    /**
     * Drops the quotes and blanks of the scraped values; a value left empty (an unset property) becomes null.
     */
    public void normalize() {
        globalIcoLoggingConfiguration = normalize(globalIcoLoggingConfiguration);
        globalIcoStagingConfiguration = normalize(globalIcoStagingConfiguration);
    }

    private static String normalize(String value) {
        // Quotes are removed first, then all whitespace, and an empty result becomes null: "\"BI =
        // 1, VI=2\"" gives BI=1,VI=2, a value of only quotes gives null, and null stays null.
        return StringUtils.trimToNull(StringUtils.deleteWhitespace(StringUtils.remove(value, '"')));
    }
}
