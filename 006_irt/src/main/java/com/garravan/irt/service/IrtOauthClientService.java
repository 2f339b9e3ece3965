// Stands in for the program's OAuth client registry (sign-in): in logon mode LOCAL_USERS no OAuth clients are registered.
package com.garravan.irt.service;

import com.garravan.irt.common.model.IrtOauthClient;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * The OAuth clients that call the program's public API. The program runs with local users, where
 * no OAuth client is ever registered, so none is found and there is nothing to delete.
 */
@Slf4j
@Service
public class IrtOauthClientService {

    /**
     * The client with that client id; null, as no client is registered.
     */
    public IrtOauthClient getByClientId(String clientId) {
        log.debug("#getByClientId: {}", clientId);
        return null;
    }

    public void deleteOauthClient(String id, String organizationId, String currentUserName) {
        log.debug("#deleteOauthClient: {}, {}, {} - no OAuth client is registered", id, organizationId, currentUserName);
    }
}
