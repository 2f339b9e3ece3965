/*
 * Callers can first fetch the changed suite run ids and then build a stored report for each id.
 * Alternatively they can ask for the Excel report directly, and nothing is stored.
 */
package com.garravan.irt.common.facade;

import java.util.List;

/**
 * Reports of test suite runs: which suite runs have changed since their last report, building and
 * storing a suite run's report, and an Excel report built on demand.
 */
public interface TestingTemplateReportGenerationServiceFacade {

    /**
     * The changed suite runs of the organization whose report can be built now; a non-empty filter
     * keeps only the ids it lists.
     */
    List<String> fetchAndFilterChangedTestingTemplateReportIds(List<String> filter, String organizationId);

    /**
     * Unlike buildExcelReport it returns nothing, so the built report is kept rather than handed
     * back.
     */
    void buildReport(String testingTemplateRunId, String organizationId);

    /**
     * The Excel report of the suite run, not stored; null when the suite run doesn't exist.
     */
    byte[] buildExcelReport(String testingTemplateRunId, String organizationId, boolean batchMode);
}
