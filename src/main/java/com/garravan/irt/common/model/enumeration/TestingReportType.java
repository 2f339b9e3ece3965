/*
 * Names the two output formats a built test report can take.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * Form of a built test report: one Excel workbook (.xlsx) or a bundle of CSV files.
 */
public enum TestingReportType {
    EXCEL_REPORT,
    BUNDLED_CSV_REPORT
}
