/*
 * Holds replacement rows and starts with an empty, mutable list. Each row pairs a parameter name
 * with its PI value and the CPI value that replaces it.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Values of PI channel parameters replaced by other values in the migrated iFlows.
 */
@Getter
@Setter
@ToString
public class ParameterValueReplacementTable {

    private List<Row> rows = new ArrayList<>();

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Row {
        private String parameterName;
        private String piValue;
        private String cpiValue;
    }
}
