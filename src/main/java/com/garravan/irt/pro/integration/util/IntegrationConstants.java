/*
 * Holds the fixed names shared by the PRO and CPI testing code: module kinds, EDI conversion
 * module names, message properties skipped by default, and the HTTP headers set on each CPI run.
 * The groups live in holder classes with private constructors, so none is ever instantiated. The
 * CPI header list stays private and leaves only through getQualifiedNamesOfDefaultCpiHttpHeaders,
 * which turns each header into the qualified name under which trace headers are compared.
 */
package com.garravan.irt.pro.integration.util;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.PropertyType;
import com.garravan.irt.common.model.RunStepProperty;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Constants of testing PI/PO (PRO) and Cloud Integration scenarios.
 */
public final class IntegrationConstants {

    private IntegrationConstants() {
    }

    /**
     * Modules the tool adds to or removes from PI communication channels.
     */
    public enum ModuleType {
        IRT_MODULE,
        SAP_LOG_MODULE
    }

    /**
     * Set.of makes the set unmodifiable and rejects duplicate elements, so listing a module name
     * twice fails class initialization.
     */
    public static final class AdditionalModule {

        /**
         * Sender channel modules of the B2B add-on that convert an EDI document to XML.
         */
        public static final Set<String> EDI_XML_CONVERSION_MODULES = Set.of(
            "localejbs/EdifactConverterModule",
            "localejbs/X12ConverterModule",
            "localejbs/TradacomsConverterModule",
            "localejbs/EancomConverterModule",
            "localejbs/OdetteConverterModule",
            "localejbs/VDAConverterModule"
        );

        private AdditionalModule() {
        }
    }

    /**
     * DEFAULT_PRO_TEST_CONFIGURATION is built once from an empty builder, so every object without
     * its own configuration shares that single instance.
     */
    public static final class ProTestingConstants {

        /**
         * Adapter-specific message attributes of PI ("namespace/name"); they describe one
         * transfer, not the message, so they are neither compared nor sent again by default.
         */
        public static final String[] DEFAULT_IGNORED_PROPERTY_PREFIXES = {
            "http://sap.com/xi/XI/System/"
        };

        /**
         * Properties that differ in every run of the same message.
         */
        public static final String[] DEFAULT_IGNORED_PROPERTIES = {
            "http://sap.com/xi/XI/Message/30/general/senderAgreementGUID",
            "http://sap.com/xi/XI/Message/30/general/receiverAgreementGUID",
            "http://sap.com/xi/XI/Message/30/general/interfaceDeterminationGUID",
            "http://sap.com/xi/XI/Message/30/general/receiverDeterminationGUID"
        };

        /**
         * HTTP headers Cloud Integration sets on each message processing run.
         */
        private static final List<String> DEFAULT_CPI_HTTP_HEADERS = List.of(
            "SAP_MessageProcessingLogID",
            "SAP_MplCorrelationId",
            "SAP_PregeneratedMplId",
            "SapAuthenticatedUserName",
            "CamelHttpUri",
            "CamelHttpUrl",
            "CamelHttpMethod",
            "CamelHttpPath",
            "CamelHttpQuery",
            "CamelServletContextPath",
            "Authorization",
            "Host",
            "User-Agent",
            "Content-Length",
            "Accept",
            "Accept-Encoding",
            "Connection",
            "x-forwarded-for",
            "x-forwarded-host",
            "x-forwarded-proto",
            "x-request-id",
            "x-vcap-request-id"
        );

        /**
         * Used for an integration object without its own test configuration; read only.
         */
        public static final IntegrationObject.TestConfiguration DEFAULT_PRO_TEST_CONFIGURATION = IntegrationObject.TestConfiguration.builder().build();

        private ProTestingConstants() {
        }

        /**
         * The default CPI headers under the names trace headers are compared by.
         */
        public static Set<String> getQualifiedNamesOfDefaultCpiHttpHeaders() {
            // A new set is built from the private list on each call. Each header is qualified with
            // the title of the trace message header type, and headers that map to the same
            // qualified name collapse into one entry.
            return DEFAULT_CPI_HTTP_HEADERS.stream()
                .map(header -> RunStepProperty.getQualifiedName(header, PropertyType.TRACE_MESSAGE_HEADER.getTitle()))
                .collect(Collectors.toSet());
        }
    }
}
