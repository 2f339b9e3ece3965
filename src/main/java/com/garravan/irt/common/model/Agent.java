/*
 * Entity for one connected system. It combines flat connection fields (protocol, host, port,
 * credentials) with a JSON string holding platform-specific settings. That string is parsed lazily
 * into the nested AdditionalData and cached. Callers read and edit settings on that cached object
 * and must call serializeAdditionalData() to copy the edits back into the string before it is
 * persisted; assigning a new string drops the cache. The flat fields also build the base URL and
 * the ConnectionProperties, decrypting the stored password on the way, and replacePasswordByStub
 * masks the password before an agent is handed out.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.common.entity.AuthenticationType;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesDownloadingWay;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * A connected system (CPI tenant, PI/PO system, API Management, API Hub). Settings that differ per
 * platform live in the JSON additionalData.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = {"password", "deserializedAdditionalData", "sapPassportCertificate"})
public class Agent extends AbstractEntity {

    /**
     * What the UI gets instead of a stored password; sending it back keeps the stored one.
     */
    public static final String PASSWORD_STUB = "SECURED";

    private String organizationId;
    private String systemId;
    private Platform platform;
    private Protocol protocol;
    private String host;
    private int port;
    private String username;
    // Kept in encrypted form: toConnectionProperties decrypts it with GarravanCipher, and it is
    // left out of toString.
    private String password;
    private String idpName;
    private boolean hasConfidentialData;
    private boolean securedTestSystem;
    private boolean virtual;
    private String sapPassportCertificateId;
    private Certificate sapPassportCertificate;
    // The raw JSON of AdditionalData. A null string reads as a fresh, empty AdditionalData.
    private String additionalData;

    // @JsonIgnore keeps the parsed cache out of the agent's own JSON form, so only the
    // additionalData string is written. The cache is reset only by setAdditionalData.
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    // Only name() is used: buildUrl lowercases it into the URL, and toConnectionProperties passes
    // it on unchanged.
    public enum Protocol {
        HTTP,
        HTTPS
    }

    public enum CloudPlatformType {
        NEO,
        CLOUD_FOUNDRY
    }

    public enum B2BPackageForTestCaseRunning {
        SAP_V1,
        SAP_V2
    }

    // Equality and hashing cover all four fields. The set in AdditionalData can therefore hold two
    // entries with the same runtimeLocationId if any other field differs; the lookup by runtime
    // location returns the first one in insertion order.
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    @EqualsAndHashCode
    public static class EdgeIntegrationCellSettings implements Serializable {
        private String runtimeLocationId;
        private String istioUrl;
        private String cloudConnectorLocationId;
        private boolean onPremise;
    }

    // Because the shared mapper ignores unknown properties, JSON with fields not declared here
    // still parses. The three client secrets are left out of toString.
    @Getter
    @Setter
    @ToString(exclude = {"clientSecret", "publicApiClientSecret", "idpApiClientSecret"})
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {
        private CloudPlatformType cloudPlatformType;
        private AuthenticationType authenticationType;
        private String webApiAccessMode;
        private boolean integrationSuite;
        private String messageProcessingHost;
        private String publicApiUrl;
        private String loginUrl;
        private String ssoUrl;
        private String samlUrl;
        private String oauthUrl;
        private String clientId;
        private String clientSecret;
        private String publicApiClientId;
        private String publicApiClientSecret;
        private String idpApiClientId;
        private String idpApiClientSecret;
        private String defaultRuntimeLocationId;
        // This starts as an empty insertion-ordered set when the JSON omits the field. An explicit
        // JSON null sets it to null instead, which is why the lookup method checks for null.
        private Set<EdgeIntegrationCellSettings> edgeIntegrationCellSettings = new LinkedHashSet<>();
        private boolean useSapPassport;
        private String certificateEntryId;
        private String privateKeyEntryId;
        private String timezone;
        private boolean productionSystem;
        private boolean decentralAdapterEngine;
        private boolean dontResolveAsDefaultTestSystem;
        private ProMessagesRetrievingWay proMessagesRetrievingWay;
        private ProMessagesDownloadingWay proMessagesDownloadingWay;
        private boolean jmsIntegrationEnabled;
        private boolean enableDualStackRecording;
        private boolean allowAfdWithWrongStatusesForInboundMessages;
        private boolean tryToPollMessagesWithoutScenarioIdIfNoneAreFound;
        private boolean onlyManualModulesAndLoggingConfigurationUpdate;
        private boolean monitoredMessagesPollingEnabled;
        private String monitoredMessagesPollingCronExpression;
        private boolean keepIflowInTraceModeForActiveRecordingAndTesting;
        // Boxed, so an unset timeout stays null rather than 0 and is omitted from the written
        // JSON.
        private Integer keepIflowInTraceModeTimeout;
        private boolean enableB2b;
        private boolean enableB2bSimulation;
        private B2BPackageForTestCaseRunning b2bPackageForTestCaseRunning;
        private String b2bPurpose;
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        return writeJson(additionalData, "Agent");
    }

    /**
     * A null string gives a fresh empty AdditionalData.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        return readJson(serializedAdditionalData, AdditionalData.class, AdditionalData::new, "Agent");
    }

    /**
     * Parsed once and cached; edits stay in the cache until serializeAdditionalData().
     */
    public AdditionalData getDeserializedAdditionalData() {
        // The first call parses the current string and keeps the result. Later calls return that
        // same object, so changes made to it stay visible on this agent until the string is
        // replaced.
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache first makes the next getter call parse the new string. Without this,
        // the old cached object would keep shadowing the new JSON.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // This goes through the getter, so an agent whose JSON was never parsed still writes out
        // its parsed form. A null string writes the defaults of an empty AdditionalData.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    public boolean isIntegrationSuite() {
        // Calling this triggers parsing of additionalData if it has not happened yet.
        return getDeserializedAdditionalData().isIntegrationSuite();
    }

    /**
     * Base URL of the system, for example "https://host:443", without a trailing slash.
     */
    @JsonIgnore
    public String getUrl() {
        return buildUrl(protocol, host, port);
    }

    public static String buildUrl(Protocol protocol, String host, int port) {
        return String.format("%s://%s:%d", protocol.name().toLowerCase(), host, port);
    }

    /**
     * The settings of the edge integration cell with the given runtime location, or null.
     */
    public EdgeIntegrationCellSettings getEdgeIntegrationCellSettingsByRuntimeLocationId(String runtimeLocationId) {
        Set<EdgeIntegrationCellSettings> settings = getDeserializedAdditionalData().getEdgeIntegrationCellSettings();
        // This only happens when the JSON explicitly held null for the set.
        if (settings == null) {
            return null;
        }
        // StringUtils.equals treats two nulls as equal, so a null runtimeLocationId matches the
        // first entry whose own id is null.
        return settings.stream()
            .filter(edgeIntegrationCellSettings -> StringUtils.equals(edgeIntegrationCellSettings.getRuntimeLocationId(), runtimeLocationId))
            .findFirst()
            .orElse(null);
    }

    /**
     * Connection data for the SOAP and HTTP clients of a PI system; the stored password is
     * decrypted.
     */
    public ConnectionProperties toConnectionProperties() {
        ConnectionProperties connectionProperties = new ConnectionProperties();
        // protocol.name() throws NullPointerException when no protocol is set.
        connectionProperties.setProtocol(protocol.name());
        connectionProperties.setHost(host);
        connectionProperties.setPort(port);
        connectionProperties.setUsername(username);
        // A blank stored password is passed on as null instead of being sent to decrypt.
        connectionProperties.setPassword(StringUtils.isNotBlank(password) ? GarravanCipher.create().decrypt(password) : null);
        return connectionProperties;
    }

    /**
     * Masks the password of an agent that is handed out; a null agent or blank password is left
     * as it is.
     */
    public static void replacePasswordByStub(Agent agent) {
        // This works in place on the given instance, so any later use of that same object sees
        // PASSWORD_STUB rather than the encrypted password.
        if (agent != null && StringUtils.isNotBlank(agent.getPassword())) {
            agent.setPassword(PASSWORD_STUB);
        }
    }
}
