// Stands in for the program's OAuth client registry (sign-in): the clients that may call the public API are read from the
// settings irt.oauth.clients; nothing registers others while the program runs.
package com.garravan.irt.service;

import com.garravan.irt.common.model.IrtOauthClient;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Service;

/**
 * The OAuth clients that call the program's public API (/api/v1), each with its id, secret, name,
 * organization (the default one when unset) and scopes (space separated, e.g. "ticket:read
 * ticket:create"). A deleted client is refused until the program restarts.
 */
@Slf4j
@Service
@ConfigurationProperties("irt.oauth")
public class IrtOauthClientService {

    /**
     * Bound from irt.oauth.clients; when two entries share a client id, findSettings uses the
     * first.
     */
    @Getter
    @Setter
    private List<ClientSettings> clients = new ArrayList<>();

    @Value("${organization.default.id}")
    private String defaultOrganizationId;

    /**
     * Held in memory and shared across requests, hence a concurrent set; an id added here hides
     * its settings from every lookup.
     */
    private final Set<String> deletedClientIds = ConcurrentHashMap.newKeySet();

    /**
     * The client with that client id, or null when none is set up or it was deleted.
     */
    public IrtOauthClient getByClientId(String clientId) {
        ClientSettings settings = findSettings(clientId);
        return settings != null ? toOauthClient(settings) : null;
    }

    /**
     * The client whose id and secret these are, or null.
     */
    public IrtOauthClient authenticate(String clientId, String clientSecret) {
        ClientSettings settings = findSettings(clientId);
        // MessageDigest.isEqual compares the UTF-8 bytes of both secrets; a null secret, an
        // unknown id and a deleted id all give null, so callers can't tell these cases apart.
        if (settings == null || clientSecret == null || !MessageDigest.isEqual(
            settings.getClientSecret().getBytes(StandardCharsets.UTF_8), clientSecret.getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        return toOauthClient(settings);
    }

    /**
     * The id is the client id. An unknown client, or one of another organization, is ignored
     * without error; deleting again does nothing because the lookup then returns null.
     */
    public void deleteOauthClient(String id, String organizationId, String currentUserName) {
        IrtOauthClient client = getByClientId(id);
        if (client != null && client.getOrganizationId().equals(organizationId)) {
            deletedClientIds.add(id);
            log.info("#deleteOauthClient: client {} of organization {} deleted by {}", id, organizationId, currentUserName);
        }
    }

    private ClientSettings findSettings(String clientId) {
        // A deleted id is treated as unknown, even though its settings stay in the list.
        if (clientId == null || deletedClientIds.contains(clientId)) {
            return null;
        }
        return clients.stream().filter(settings -> clientId.equals(settings.getClientId())).findFirst().orElse(null);
    }

    /**
     * Builds a new object on each call, with both id and client id set to the configured client
     * id. An empty name falls back to the client id, an empty organization to
     * organization.default.id, and a missing scope to an empty string.
     */
    private IrtOauthClient toOauthClient(ClientSettings settings) {
        IrtOauthClient client = new IrtOauthClient();
        client.setId(settings.getClientId());
        client.setClientId(settings.getClientId());
        client.setClientName(StringUtils.defaultIfEmpty(settings.getClientName(), settings.getClientId()));
        client.setOrganizationId(StringUtils.defaultIfEmpty(settings.getOrganizationId(), defaultOrganizationId));
        client.getDeserializedAdditionalData().setScope(StringUtils.defaultString(settings.getScope()));
        return client;
    }

    @Getter
    @Setter
    public static class ClientSettings {

        private String clientId;
        private String clientSecret;
        private String clientName;
        private String organizationId;
        private String scope;
    }
}
