/*
 * Stores temporary tokens under random UUID ids in a Hazelcast map and hands them back by id and
 * type. createTemporaryToken puts a token with a ten-minute time to live and returns the new id.
 * getAndValidateTemporaryToken reads the entry while it lives and checks its type. Hazelcast
 * removes the entry on expiry, so a later lookup fails like an unknown id.
 */
package com.garravan.irt.service.token;

import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.enumeration.TemporaryTokenType;
import com.garravan.irt.rest.token.TemporaryToken;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Temporary tokens, kept in the cluster for a few minutes: a token id in a link stands for what the
 * token holds, so the link can be opened without a login.
 */
@Slf4j
@Service
public class TemporaryTokenService {

    static final long TOKEN_LIFETIME_MINUTES = 10;

    /**
     * Hazelcast gives every caller asking for the map named "temporaryTokens" in the same cluster
     * the same map, so a token made on one member can be read on another.
     */
    private final IMap<String, TemporaryToken> temporaryTokens;

    public TemporaryTokenService(HazelcastInstance hazelcastInstance) {
        this.temporaryTokens = hazelcastInstance.getMap("temporaryTokens");
    }

    /**
     * Keeps the token; its id.
     */
    public String createTemporaryToken(TemporaryToken temporaryToken) {
        String tokenId = UUID.randomUUID().toString();
        temporaryTokens.put(tokenId, temporaryToken, TOKEN_LIFETIME_MINUTES, TimeUnit.MINUTES);
        log.debug("Temporary token {} created: {}", tokenId, temporaryToken);
        return tokenId;
    }

    /**
     * The token with the id; fails when there is none (unknown or expired) or it is of another type.
     */
    public TemporaryToken getAndValidateTemporaryToken(String tokenId, TemporaryTokenType temporaryTokenType) {
        TemporaryToken temporaryToken = temporaryTokens.get(tokenId);
        // Reading doesn't remove the entry, so a token can be read until it expires; a wrong type
        // fails with the same exception as a missing token.
        if (temporaryToken == null || temporaryToken.getType() != temporaryTokenType) {
            throw new ObjectNotFoundException(String.format("Temporary token %s of type %s wasn't found or has expired", tokenId, temporaryTokenType));
        }
        return temporaryToken;
    }
}
