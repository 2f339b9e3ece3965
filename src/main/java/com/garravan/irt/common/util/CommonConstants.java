/*
 * Shared string constants with no behaviour: property keys, the system user's two identifiers, a
 * suffix text and a user-facing warning. A changed value changes it for every reference.
 */
package com.garravan.irt.common.util;

public class CommonConstants {

    /**
     * The key strings differ from the constant names, so anything reading these settings has to
     * use the string values, not the Java names.
     */
    public static final String ENABLE_SUCCESSFUL_MESSAGES_IN_BATCH_REPORT_PROPERTY = "enableSuccessfulMsg";
    public static final String XI_SENDER_SCVI_PROPERTY = "xiSenderSCVI";
    public static final String SCHEDULE_TEMPLATE_BY_DEFAULT_PROPERTY = "isScheduleTemplates";
    public static final String USE_BUNDLED_CSV_REPORT_GENERATION_STRATEGY = "useBundledCsvReportGenerationStrategy";
    public static final String TRANSPORT_CREATOR_CAN_APPROVE_OWN_TRANSPORTS = "transportCreatorCanApproveOwnTransports";
    public static final String USE_INDIVIDUAL_LANDSCAPES_BY_DEFAULT = "useIndividualLandscapesByDefault";
    public static final String SKIP_SYNCHRONIZATION_OF_DATA_TYPES_BY_DEFAULT = "skipSynchronizationOfDataTypesByDefault";
    public static final String ENABLE_AUTOMATED_LICENSING = "enableAutomatedLicensing";

    public static final String SYSTEM_USER_ID = "SYSTEM";
    public static final String SYSTEM_USER_TECHNICAL_ID = "systemUser@vendor.example";
    public static final String CHANGED_FROM_GARRAVAN_TOOL_SUFFIX = "from Garravan Tool";

    /**
     * Two literals joined at compile time, so this is still a constant; the first literal ends
     * with a space that separates the two sentences.
     */
    public static final String WARNING_ABOUT_PARALLEL_GATEWAY_ELEMENT = "IFlow has a Parallel Gateway element. Due to a known bug in CPI, the order of the Multicast index may be indeterminate unless you manually update the IFlow via the CPI UI. " +
            "This can affect testing. Please re-save the IFlow and then synchronize it in the Garravan tool.";

}
