/*
 * Plain holder with both no-args and all-args constructors. The body comparison is a DiffReport,
 * while the header and property differences are lists of strings.
 */
package com.garravan.irt.common.dto.ide;

import com.garravan.diff.core.dto.DiffReport;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Expected vs actual script result: the body diff and the header and property differences.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ComparisonResult {

    private DiffReport bodyDifferences;
    private List<String> headersDifferences;
    private List<String> propertiesDifferences;
}
