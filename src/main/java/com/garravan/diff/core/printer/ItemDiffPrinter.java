/*
 * Shared contract of the format printers, which lets one printer delegate a value to another with
 * a deeper indent.
 */
package com.garravan.diff.core.printer;

import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffLine;

import java.util.List;

/**
 * Turns a compared item into the diff lines of its side of the report.
 */
public interface ItemDiffPrinter<T> {

    List<DiffLine> print(T item, int baseIndent, ComparisonParameters comparisonParameters);

}
