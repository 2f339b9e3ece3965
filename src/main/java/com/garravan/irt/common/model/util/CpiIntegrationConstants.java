package com.garravan.irt.common.model.util;

import com.garravan.irt.common.model.testcaserunning.SourceOfDataForTestCaseRunning;

/**
 * Names of the packages and test iFlows the tool creates on a Cloud Integration tenant.
 */
public final class CpiIntegrationConstants {

    public static final String IRT_TECHNICAL_NAME_PREFIX = "GarravanIrt";
    public static final String IRT_DISPLAY_NAME_PREFIX = "Garravan IRT";
    private static final String MOCK_DATA_SUFFIX = "MockData";

    private CpiIntegrationConstants() {
    }

    // "Orders" gives "GarravanIrtOrders"
    public static String buildIrtPackageTechnicalName(String packageTechnicalName) {
        return IRT_TECHNICAL_NAME_PREFIX + packageTechnicalName;
    }

    // "Orders" gives "Garravan IRT - Orders"
    public static String buildIrtPackageDisplayName(String packageDisplayName) {
        return String.format("%s - %s", IRT_DISPLAY_NAME_PREFIX, packageDisplayName);
    }

    /**
     * "OrderFlow" gives "GarravanIrt_OrderFlow" for normal data and "GarravanIrt_OrderFlow_MockData"
     * for mock data, so both test copies can exist side by side.
     */
    public static String buildIrtTestObjectName(String technicalName, SourceOfDataForTestCaseRunning sourceOfData) {
        String name = String.format("%s_%s", IRT_TECHNICAL_NAME_PREFIX, technicalName);
        return sourceOfData == SourceOfDataForTestCaseRunning.RUN_WITH_MOCK_DATA ? name + "_" + MOCK_DATA_SUFFIX : name;
    }
}
