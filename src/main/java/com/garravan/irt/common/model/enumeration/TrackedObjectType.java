/*
 * Catalogs every kind of tracked object, each constant pairing a display title with the
 * RegistryType that groups it. Static helpers answer set-membership questions in two ways:
 * registry-wide sets come from getByRegistryType, which scans values() on every call, while the
 * CPI synchronization sets start from the private CPI_SYNCHRONIZATION_FILTER_TYPES constant and
 * are copied before being returned. Every public set helper therefore hands out a fresh, mutable
 * EnumSet, so callers may add or remove types without affecting one another. convertFromPartOfName
 * supports free-text search across both titles and constant names.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Type of a tracked object, with its display title and the registry it belongs to.
 */
@Getter
public enum TrackedObjectType {
    // Enterprise Services Repository
    MESSAGE_MAPPING("Message Mapping", RegistryType.REPOSITORY),
    FUNCTION_LIBRARY("Function Library", RegistryType.REPOSITORY),
    MESSAGE_TYPE("Message Type", RegistryType.REPOSITORY),
    DATA_TYPE("Data Type", RegistryType.REPOSITORY),
    IDOC("IDoc", RegistryType.REPOSITORY),
    RFC_MESSAGE("RFC Message", RegistryType.REPOSITORY),
    EXTERNAL_DEFINITION("External Definition", RegistryType.REPOSITORY),
    OPERATION_MAPPING("Operation Mapping", RegistryType.REPOSITORY),
    CONTEXT_OBJECTS("Context Object", RegistryType.REPOSITORY),
    ARCHIVE_PROGRAM("Imported Archive", RegistryType.REPOSITORY),
    // Integration Directory
    ICO("Integrated Configuration", RegistryType.INTEGRATION_DIRECTORY),
    CHANNEL("Communication Channel", RegistryType.INTEGRATION_DIRECTORY),
    SENDER_AGREEMENT("Sender Agreement", RegistryType.INTEGRATION_DIRECTORY),
    RECEIVER_AGREEMENT("Receiver Agreement", RegistryType.INTEGRATION_DIRECTORY),
    COMPONENT("Communication Component", RegistryType.INTEGRATION_DIRECTORY),
    SYSTEM("Business System", RegistryType.INTEGRATION_DIRECTORY),
    PARTY("Party", RegistryType.INTEGRATION_DIRECTORY),
    SCENARIO("Configuration Scenario", RegistryType.INTEGRATION_DIRECTORY),
    // B2B Integration Cockpit (PI TPM)
    PI_AGREEMENT("Agreement", RegistryType.PI_TPM),
    PI_CPROFILE("Communication Profile", RegistryType.PI_TPM),
    PI_CODELIST("Code List", RegistryType.PI_TPM),
    PI_FPROFILE("Functional Profile", RegistryType.PI_TPM),
    PI_PARTNER("Partner", RegistryType.PI_TPM),
    PI_TEMPLATE("Template", RegistryType.PI_TPM),
    // Partner Directory
    PD_PARTNER("Partner", RegistryType.PARTNER_DIRECTORY),
    STRING_PARAMETER("String Parameter", RegistryType.PARTNER_DIRECTORY),
    BINARY_PARAMETER("Binary Parameter", RegistryType.PARTNER_DIRECTORY),
    ALTERNATIVE_PARTNER("Alternative Partner", RegistryType.PARTNER_DIRECTORY),
    // Cloud Integration
    PACKAGE("Package", RegistryType.CLOUD_INTEGRATION),
    CPI_IFLOW("Integration Flow", RegistryType.CLOUD_INTEGRATION),
    VALUE_MAPPING("Value Mapping", RegistryType.CLOUD_INTEGRATION),
    SCRIPT_COLLECTION("Script Collection", RegistryType.CLOUD_INTEGRATION),
    CPI_MESSAGE_MAPPING("Message Mapping", RegistryType.CLOUD_INTEGRATION),
    CPI_FUNCTION_LIBRARIES("Function Libraries", RegistryType.CLOUD_INTEGRATION),
    CPI_IMPORTED_ARCHIVES("Imported Archives", RegistryType.CLOUD_INTEGRATION),
    CPI_FUNC_LIB("Function Library", RegistryType.CLOUD_INTEGRATION),
    FILE_DOCUMENT("File Document", RegistryType.CLOUD_INTEGRATION),
    URL_DOCUMENT("URL Document", RegistryType.CLOUD_INTEGRATION),
    // resources inside an integration flow archive
    SCRIPT("Script", RegistryType.CLOUD_INTEGRATION),
    MAPPING("Mapping", RegistryType.CLOUD_INTEGRATION),
    SCHEMA("Schema", RegistryType.CLOUD_INTEGRATION),
    // resources shared between integration flows
    SHARED_SCRIPT("Shared Script", RegistryType.CLOUD_INTEGRATION),
    SHARED_MAPPING("Shared Mapping", RegistryType.CLOUD_INTEGRATION),
    SHARED_SCHEMA("Shared Schema", RegistryType.CLOUD_INTEGRATION),
    // Security content
    USER_CREDENTIALS("User Credentials", RegistryType.SECURITY_CONTENT),
    OAUTH2_CLIENT_CREDENTIALS("OAuth2 Client Credentials", RegistryType.SECURITY_CONTENT),
    SECURE_PARAMETER("Secure Parameter", RegistryType.SECURITY_CONTENT),
    // API Management
    API_PROXY("API Proxy", RegistryType.API_MANAGEMENT),
    KEY_VALUE_MAP("Key Value Map", RegistryType.API_MANAGEMENT),
    ENCRYPTED_KEY_VALUE_MAP("Encrypted Key Value Map", RegistryType.API_MANAGEMENT),
    // Cloud Trading Partner Management
    CLOUD_COMPANY_PROFILE("Company Profile", RegistryType.CLOUD_TPM),
    CLOUD_SUBSIDIARY("Subsidiary", RegistryType.CLOUD_TPM),
    CLOUD_TRADING_PARTNER("Trading Partner", RegistryType.CLOUD_TPM),
    CLOUD_COMMUNICATION_PARTNER("Communication Partner", RegistryType.CLOUD_TPM),
    CLOUD_AGREEMENT_TEMPLATE("Agreement Template", RegistryType.CLOUD_TPM),
    CLOUD_AGREEMENT("Agreement", RegistryType.CLOUD_TPM),
    CLOUD_MIG("Message Implementation Guideline", RegistryType.CLOUD_TPM),
    CLOUD_B2B_SCENARIO("B2B Scenario", RegistryType.CLOUD_TPM);

    /**
     * Base of the CPI filter sets; no method returns it directly, each copies it with
     * EnumSet.copyOf, so this shared set is never handed to callers to modify.
     */
    private static final Set<TrackedObjectType> CPI_SYNCHRONIZATION_FILTER_TYPES = EnumSet.of(
        CPI_IFLOW, VALUE_MAPPING, SCRIPT_COLLECTION, CPI_MESSAGE_MAPPING, CPI_FUNCTION_LIBRARIES, CPI_IMPORTED_ARCHIVES
    );

    private final String title;
    private final RegistryType registryType;

    TrackedObjectType(String title, RegistryType registryType) {
        this.title = title;
        this.registryType = registryType;
    }

    /**
     * Hand-written accessor next to the Lombok-generated getRegistryType; both read the same
     * field.
     */
    public RegistryType registryType() {
        return registryType;
    }

    /**
     * Compared with ==, so a null argument gives false instead of throwing; the same holds for
     * isTpmPartnerProfileType.
     */
    public static boolean isTpmCompanyOrSubsidiary(TrackedObjectType type) {
        return type == CLOUD_COMPANY_PROFILE || type == CLOUD_SUBSIDIARY;
    }

    public static boolean isTpmPartnerProfileType(TrackedObjectType type) {
        return type == CLOUD_TRADING_PARTNER || type == CLOUD_COMMUNICATION_PARTNER;
    }

    /**
     * Business entities the tool itself can create in Cloud TPM.
     */
    public static Set<TrackedObjectType> getTpmObjectTypesThatCanBeCreatedFromGarravanTool() {
        // EnumSet.of builds a new set per call, so the result may be changed freely.
        return EnumSet.of(CLOUD_TRADING_PARTNER, CLOUD_COMMUNICATION_PARTNER, CLOUD_SUBSIDIARY);
    }

    /**
     * Repository objects, which are linked to their children by version and software component.
     */
    public static Set<TrackedObjectType> getTransportObjectTypes() {
        // The ten REPOSITORY constants, MESSAGE_MAPPING through ARCHIVE_PROGRAM, gathered by a
        // fresh scan each call.
        return getByRegistryType(RegistryType.REPOSITORY);
    }

    /**
     * Resources that live inside a parent's archive and have no payload of their own.
     */
    public static Set<TrackedObjectType> getChildObjectTypes() {
        return EnumSet.of(SCRIPT, MAPPING, SCHEMA);
    }

    /**
     * Same three types as getChildObjectTypes, and each call again yields a new set, so editing
     * one result never affects another.
     */
    public static Set<TrackedObjectType> objectTypesThatDontSupportVersionsAcrossLandscapes() {
        return getChildObjectTypes();
    }

    public static Set<TrackedObjectType> getSecurityContentObjectTypes() {
        return getByRegistryType(RegistryType.SECURITY_CONTENT);
    }

    public static Set<TrackedObjectType> getPartnerDirectoryObjectTypes() {
        return getByRegistryType(RegistryType.PARTNER_DIRECTORY);
    }

    public static Set<TrackedObjectType> getCpiTypesAllowedForTransport() {
        // Yields the six filter types plus PACKAGE, seven in all; it builds the same contents as
        // getCpiObjectTypesWhichCanBeUsedInCpiSynchronizationFilterIncludingPackage, but as its
        // own set.
        Set<TrackedObjectType> types = EnumSet.copyOf(CPI_SYNCHRONIZATION_FILTER_TYPES);
        types.add(PACKAGE);
        return types;
    }

    public static Set<TrackedObjectType> getApiManagementTypesAllowedForTransport() {
        // All three API_MANAGEMENT constants, the encrypted key value map included.
        return getByRegistryType(RegistryType.API_MANAGEMENT);
    }

    public static Set<TrackedObjectType> getCpiObjectTypesWhichCanBeUsedDuringInitOfCpiSynchronizationFilter() {
        // The six filter types only; PACKAGE is left out, unlike the two helpers that add it.
        return EnumSet.copyOf(CPI_SYNCHRONIZATION_FILTER_TYPES);
    }

    public static Set<TrackedObjectType> getCpiObjectTypesWhichCanBeUsedInCpiSynchronizationFilterIncludingPackage() {
        Set<TrackedObjectType> types = EnumSet.copyOf(CPI_SYNCHRONIZATION_FILTER_TYPES);
        types.add(PACKAGE);
        return types;
    }

    /**
     * Types whose title or name contains the fragment, ignoring case; empty for a blank fragment.
     */
    public static List<TrackedObjectType> convertFromPartOfName(String partOfName) {
        // Null, empty and whitespace-only fragments stop here and get a new mutable list instead
        // of a search.
        if (StringUtils.isBlank(partOfName)) {
            return new ArrayList<>();
        }
        // Matching is on title or constant name. Example: "mapping" returns MESSAGE_MAPPING,
        // OPERATION_MAPPING, VALUE_MAPPING, CPI_MESSAGE_MAPPING, MAPPING and SHARED_MAPPING in
        // declaration order, while "cpi_" matches only constant names such as CPI_IFLOW. The
        // fragment is not trimmed, so surrounding spaces take part in the match.
        return Arrays.stream(values())
            .filter(type -> StringUtils.containsIgnoreCase(type.title, partOfName) || StringUtils.containsIgnoreCase(type.name(), partOfName))
            .collect(Collectors.toList());
    }

    /**
     * Walks values() in declaration order and fills an EnumSet, which iterates in that same order;
     * a registry with no constants yields an empty set, never null.
     */
    private static Set<TrackedObjectType> getByRegistryType(RegistryType registryType) {
        Set<TrackedObjectType> types = EnumSet.noneOf(TrackedObjectType.class);
        for (TrackedObjectType type : values()) {
            if (type.registryType == registryType) {
                types.add(type);
            }
        }
        return types;
    }
}
