/*
 * Reports which SAP client libraries are absent by trying to load one marker class from each, and
 * builds a user-facing message from that result. createMessageWithDownloadLinks calls
 * checkMissingPiLibraries itself, so the message reflects the classpath at the moment of the call.
 */
package com.garravan.irt.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks that the SAP client libraries needed for EJB access to a PI system are in the classpath.
 * Each library is detected by one class it contains.
 */
public final class PiDependenciesChecker {

    /**
     * A LinkedHashMap keeps insertion order, so missing jar names are reported in the order they
     * are put below.
     */
    private static final Map<String, String> LIBRARY_TO_CLASS = new LinkedHashMap<>();

    static {
        LIBRARY_TO_CLASS.put("sap.com~tc~je~clientlib~impl.jar", "com.sap.engine.services.jndi.InitialContextFactoryImpl");
        LIBRARY_TO_CLASS.put("sap.com~tc~logging~java~impl.jar", "com.sap.tc.logging.Location");
        LIBRARY_TO_CLASS.put("sap.com~tc~exception~impl.jar", "com.sap.exception.IBaseException");
    }

    private PiDependenciesChecker() {
    }

    /**
     * File names of the libraries whose classes cannot be loaded; empty when all are present.
     */
    public static List<String> checkMissingPiLibraries() {
        List<String> missingLibraries = new ArrayList<>();
        for (Map.Entry<String, String> libraryToClass : LIBRARY_TO_CLASS.entrySet()) {
            try {
                // initialize=false loads the class through this class's loader without running its
                // static initializers.
                Class.forName(libraryToClass.getValue(), false, PiDependenciesChecker.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError ex) {
                missingLibraries.add(libraryToClass.getKey());
            }
        }
        return missingLibraries;
    }

    /**
     * Tells which libraries to take from the PI system and where to put them.
     */
    public static String createMessageWithDownloadLinks(String piSystemUrl) {
        // Missing names are joined with ", "; for example, two missing jars give "x.jar, y.jar" in
        // the first placeholder.
        return String.format(
            "PI libraries %s are missing in the runtime classpath. Download them from the PI system %s "
                + "(SAP NetWeaver client libraries) and put them into the 'lib' folder of the application, then restart it.",
            String.join(", ", checkMissingPiLibraries()),
            piSystemUrl
        );
    }
}
