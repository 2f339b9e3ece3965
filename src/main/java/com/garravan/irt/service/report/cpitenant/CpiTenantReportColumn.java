/*
 * Fixes the columns of the tenant report: each constant pairs a header label with a width in
 * characters. Declaration order is the cell order, because the writer indexes cells by position in
 * values().
 */
package com.garravan.irt.service.report.cpitenant;

import lombok.Getter;

@Getter
public enum CpiTenantReportColumn {
    /**
     * The writer fills columns by their position here, so reordering constants moves data between
     * spreadsheet columns.
     */
    PACKAGE("Package", 30),
    TECHNICAL_NAME("Technical Name", 40),
    DISPLAYED_NAME("Displayed Name", 40),
    OBJECT_TYPE("Type", 25),
    DESCRIPTION("Description", 60),
    CHANGED_BY("Changed By", 30),
    CHANGED_AT("Changed At", 20),
    LAST_TICKET("Last Ticket", 40),
    RUNTIME_STATUS("Runtime Status", 25),
    AGENT_TEST_CASES_COUNT("Agent Test Cases Count", 25),
    SENDER_ENDPOINTS("Sender Endpoints", 60),
    RECEIVER_ENDPOINTS("Receiver Endpoints", 60),
    PARENT_DEPENDENCY("Parent Dependency", 60),
    CHILDREN_DEPENDENCY("Children Dependency", 60),
    PARENT_ENDPOINTS("Parent Endpoints", 60),
    CHILD_ENDPOINTS("Child Endpoints", 60),
    LOCAL_RESOURCES("Local Resources", 60),
    EXTERNALIZED_PARAMETERS("Externalized Parameters", 60),
    PARTNER_DIRECTORY_OBJECTS("Partner Directory Objects", 60),
    SECURITY_CONTENT_OBJECTS("Security Content Objects", 60),
    TAGS("Tags", 30),
    REPORT_GENERATION_ERROR("Report Generation Error", 60),
    /**
     * Lists the names of the other columns in a row whose values were cut to fit the cell size
     * limit; the writer fills it while adding values, not from the report item.
     */
    ABBREVIATED_COLUMNS("Abbreviated Columns", 60);

    private final String columnName;
    /**
     * Measured in characters; the writer multiplies it by 256 because the sheet takes widths in
     * 1/256ths of a character.
     */
    private final int columnWidth;

    CpiTenantReportColumn(String columnName, int columnWidth) {
        this.columnName = columnName;
        this.columnWidth = columnWidth;
    }

    /**
     * Returns every constant in declaration order.
     */
    public static CpiTenantReportColumn[] getCpiTenantReportColumns() {
        return values();
    }
}
