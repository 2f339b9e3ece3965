// Stands in for the maker's client library (com.garravan.integration): everything a client needs to reach one system.
package com.garravan.integration.common.entity;

import com.garravan.integration.common.entity.message_sender.MessageSendingAdditionalProperties;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@NoArgsConstructor
@ToString(of = {"garravanAgentId", "platform", "protocol", "host", "port", "runtimeLocationId"})
public class RequestContext {

    private Platform platform;
    private CloudPlatformType cloudPlatformType;
    private AuthenticationType authenticationType;
    private boolean integrationSuite;
    private String protocol;
    private String host;
    private int port;
    private String publicApiUrl;
    private String username;
    private String password;
    private String iflowClientId;
    private String iflowClientSecret;
    private String runtimeLocationId;
    private String defaultRuntimeLocationId;
    private String edgeCloudConnectorLocationId;
    private boolean onPremiseEdgeSystem;
    private String restTemplateWrapperKey;
    private String loginPageUrl;
    private String ssoUrl;
    private String samlUrl;
    private String webApiAccessMode;
    private Object samlResponseSigner;
    private String garravanAgentId;
    private String idpName;
    private String idpApiClientId;
    private String idpApiClientSecret;
    private byte[] certificate;
    private String certificatePassword;
    private String oauthUrl;
    private String clientId;
    private String clientSecret;
    private boolean useOAuthForTesting;
    private String credentialValue;
    private String apiProxyClientId;
    private MessageSendingAdditionalProperties messageSendingAdditionalProperties;

    /**
     * A custom identity provider is used when the system names one.
     */
    public boolean isUseCustomIdp() {
        return StringUtils.isNotBlank(idpName);
    }

    public ConnectionProperties getConnectionProperties() {
        ConnectionProperties connectionProperties = new ConnectionProperties();
        connectionProperties.setProtocol(protocol);
        connectionProperties.setHost(host);
        connectionProperties.setPort(port);
        connectionProperties.setUsername(username);
        connectionProperties.setPassword(password);
        return connectionProperties;
    }

    /**
     * The address of the system ("protocol://host:port"); the in-memory stand-in of the system is kept under it.
     */
    public String getSystemKey() {
        return ConnectionProperties.buildUrl(protocol, host, port);
    }

    public static String buildKeyForWebApiRequestsWithIntegrationSuiteUrl(String agentId, String runtimeLocationId) {
        return runtimeLocationId == null ? agentId + "_integration_suite_url" : agentId + "_" + runtimeLocationId + "_integration_suite_url";
    }
}
