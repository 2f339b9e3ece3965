/*
 * Builds RequestContext objects from an Agent, filling in its connection settings, decrypted
 * credentials and authentication details. Every createRequestContext overload ends up in
 * createBaseRequestContext. That method copies the connection fields, applies the agent data
 * through enrichRequestContextWithAgentData, and then picks the runtime location. The order
 * matters because the fallback location is read from the context after enrichment has set it. The
 * four-argument overload also applies edge cell settings.
 * enhanceRequestContextForTestingWithCredentials is a separate step, run on an already built
 * context, that switches it to OAuth credentials for testing.
 */
package com.garravan.irt.common.integration;

import com.garravan.integration.common.entity.AuthenticationType;
import com.garravan.integration.common.entity.CloudPlatformType;
import com.garravan.integration.common.entity.Platform;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.entity.message_sender.MessageSendingAdditionalProperties;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Certificate;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.dao.daowrapper.CertificateDao;
import com.garravan.irt.idp.SamlResponseSignerService;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class RequestContextCreationService {

    /**
     * Queried only when SAP Passport mode is on and the agent carries no preloaded certificate.
     */
    private final CertificateDao certificateDao;
    /**
     * Handed unchanged to every built context as its SAML response signer.
     */
    private final SamlResponseSignerService samlResponseSignerService;

    /**
     * With no edge settings and no requested location, the runtime location falls back to the
     * agent's default.
     */
    public RequestContext createRequestContext(Agent agent, boolean csrfProtected) {
        return createRequestContext(agent, null, null, csrfProtected);
    }

    public RequestContext createRequestContext(
        Agent agent,
        Agent.EdgeIntegrationCellSettings edgeIntegrationCellSettings,
        String requestedRuntimeLocationId,
        boolean csrfProtected
    ) {
        RequestContext requestContext = createBaseRequestContext(agent, requestedRuntimeLocationId, csrfProtected);

        // Edge settings are optional; when they are null, the edge location id and the on-premise
        // flag stay unset.
        if (Objects.nonNull(edgeIntegrationCellSettings)) {
            requestContext.setEdgeCloudConnectorLocationId(edgeIntegrationCellSettings.getCloudConnectorLocationId());
            requestContext.setOnPremiseEdgeSystem(edgeIntegrationCellSettings.isOnPremise());
        }

        MessageSendingAdditionalProperties messageSendingAdditionalProperties = MessageSendingUtils.createMessageSendingAdditionalPropertiesByAgent(agent, requestedRuntimeLocationId, csrfProtected);
        requestContext.setMessageSendingAdditionalProperties(messageSendingAdditionalProperties);
        return requestContext;
    }

    /**
     * With no requested location, CSRF protection is off and the context uses the agent's default
     * runtime location.
     */
    public RequestContext createRequestContext(Agent agent) {
        return createRequestContext(agent, (String) null);
    }


    /**
     * Unlike the four-argument form, this overload never applies edge settings, and it always
     * passes false for CSRF protection.
     */
    public RequestContext createRequestContext(Agent agent, String requestedRuntimeLocationId) {
        return createBaseRequestContext(
            agent,
            requestedRuntimeLocationId,
            false
        );
    }

    /**
     * Fills a new context in a fixed order: platform type, authentication and SAML data, then
     * runtime location, then host, port, protocol and credentials.
     */
    private RequestContext createBaseRequestContext(Agent agent, String requestedRuntimeLocationId, boolean csrfProtected) {
        RequestContext requestContext = new RequestContext();
        String agentId = agent.getId();
        requestContext.setIntegrationSuite(agent.isIntegrationSuite());
        enrichRequestContextWithAgentData(requestContext, agent, agentId);
        // Must come after enrichment, because the fallback value it reads is set there from the
        // agent's additional data.
        updateRuntimeLocationId(requestContext, requestedRuntimeLocationId);
        requestContext.setPublicApiUrl(agent.getDeserializedAdditionalData().getPublicApiUrl());
        requestContext.setHost(agent.getHost());
        requestContext.setPort(agent.getPort());
        // Maps one enum to the other by constant name, so valueOf throws IllegalArgumentException
        // if Platform lacks a matching constant.
        requestContext.setPlatform(Platform.valueOf(agent.getPlatform().name()));
        // Lowercases the enum constant name, so a constant named HTTPS would become "https".
        requestContext.setProtocol(agent.getProtocol().name().toLowerCase());
        requestContext.setUsername(agent.getUsername());
        // A null or blank stored password gives null and skips decryption; otherwise the stored
        // value is decrypted.
        String password = StringUtils.isNotBlank(agent.getPassword()) ? GarravanCipher.create().decrypt(agent.getPassword()) : null;
        requestContext.setPassword(password);

        requestContext.setIflowClientId(agent.getDeserializedAdditionalData().getClientId());
        String iflowClientSecret = agent.getDeserializedAdditionalData().getClientSecret();
        // Same rule as the password: a blank secret becomes null, and a non-blank one is
        // decrypted.
        iflowClientSecret = StringUtils.isNotBlank(iflowClientSecret) ? GarravanCipher.create().decrypt(iflowClientSecret) : null;
        requestContext.setIflowClientSecret(iflowClientSecret);
        MessageSendingAdditionalProperties messageSendingAdditionalProperties = MessageSendingUtils.createMessageSendingAdditionalPropertiesByAgent(agent, requestedRuntimeLocationId, csrfProtected);
        requestContext.setMessageSendingAdditionalProperties(messageSendingAdditionalProperties);
        return requestContext;
    }

    /**
     * A non-blank requested id wins. For null, "" or "  ", the id falls back to the default
     * already on the context, which may itself be null.
     */
    private void updateRuntimeLocationId(RequestContext requestContext, String requestedRuntimeLocationId) {
        if (StringUtils.isNotBlank(requestedRuntimeLocationId)) {
            requestContext.setRuntimeLocationId(requestedRuntimeLocationId);
        } else {
            requestContext.setRuntimeLocationId(requestContext.getDefaultRuntimeLocationId());
        }
    }

    /**
     * Copies authentication, SSO and SAML settings from the agent's additional data. Certificates
     * and client secrets are added only in the modes that need them, and each is decrypted on the
     * way in.
     */
    private void enrichRequestContextWithAgentData(RequestContext requestContext, Agent agent, String agentId) {
        GarravanCipher garravanCipher = GarravanCipher.create();
        // The cloud platform type is matched by its string form; an unmatched value makes valueOf
        // throw.
        requestContext.setCloudPlatformType(CloudPlatformType.valueOf(agent.getDeserializedAdditionalData().getCloudPlatformType().toString()));
        requestContext.setPlatform(Platform.valueOf(agent.getPlatform().toString()));
        requestContext.setRestTemplateWrapperKey(agentId);
        requestContext.setAuthenticationType(agent.getDeserializedAdditionalData().getAuthenticationType());
        requestContext.setLoginPageUrl(agent.getDeserializedAdditionalData().getLoginUrl());
        requestContext.setSsoUrl(agent.getDeserializedAdditionalData().getSsoUrl());
        requestContext.setWebApiAccessMode(agent.getDeserializedAdditionalData().getWebApiAccessMode());
        requestContext.setSamlUrl(agent.getDeserializedAdditionalData().getSamlUrl());
        requestContext.setSamlResponseSigner(samlResponseSignerService);
        requestContext.setGarravanAgentId(agent.getId());
        requestContext.setIdpName(agent.getIdpName());
        requestContext.setDefaultRuntimeLocationId(agent.getDeserializedAdditionalData().getDefaultRuntimeLocationId());

        // In SAP Passport mode a preloaded certificate is preferred. Without one, the certificate
        // is loaded by id within the agent's organization, and a missing id fails with an
        // ApplicationException that names the agent's system id.
        if (agent.getDeserializedAdditionalData().isUseSapPassport()) {
            Certificate certificate = agent.getSapPassportCertificate();

            if (certificate == null) {
                if (agent.getSapPassportCertificateId() == null) {
                    throw new ApplicationException(String.format("Unexpected error:sapPassportCertificateId is null for agent '%s' although the agent has SAP Passport mode enabled", agent.getSystemId()));
                }
                certificate = certificateDao.selectByIdAndOrganizationId(agent.getSapPassportCertificateId(), agent.getOrganizationId());
            }
            requestContext.setCertificate(certificate.getContent());
            requestContext.setCertificatePassword(GarravanCipher.create().decrypt(certificate.getPassword()));
        }

        // Custom IdP client credentials are copied only when the context reports a custom IdP, and
        // the secret is decrypted here.
        if (requestContext.isUseCustomIdp()) {
            requestContext.setIdpApiClientId(agent.getDeserializedAdditionalData().getIdpApiClientId());
            requestContext.setIdpApiClientSecret(garravanCipher.decrypt(agent.getDeserializedAdditionalData().getIdpApiClientSecret()));
        }
        // Only OAuth authentication receives the OAuth URL and the public API client id and
        // decrypted secret.
        if (AuthenticationType.OAUTH.equals(requestContext.getAuthenticationType())) {
            requestContext.setOauthUrl(agent.getDeserializedAdditionalData().getOauthUrl());
            requestContext.setClientId(agent.getDeserializedAdditionalData().getPublicApiClientId());
            requestContext.setClientSecret(garravanCipher.decrypt(agent.getDeserializedAdditionalData().getPublicApiClientSecret()));
        }
    }

    /**
     * Mutates the given context. It turns on OAuth for testing, stores the credential value and
     * client id, and replaces the message-sending properties with OAuth ones built from the
     * integration object's API proxy token URL and its id, with false as the last argument.
     */
    public void enhanceRequestContextForTestingWithCredentials(RequestContext requestContext, String credentialsId, String authorizationValue, IntegrationObject integrationObject) {
        requestContext.setUseOAuthForTesting(true);
        requestContext.setCredentialValue(authorizationValue);
        requestContext.setApiProxyClientId(credentialsId);

        MessageSendingAdditionalProperties messageSendingAdditionalProperties = MessageSendingAdditionalProperties.oauth(
            integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getApiProxyTokenUrl(),
            integrationObject.getId(),
            false
        );

        requestContext.setMessageSendingAdditionalProperties(messageSendingAdditionalProperties);
    }

}
