/*
 * Issues and checks the instance's signed access tokens for users and OAuth clients. signedToken
 * builds both kinds, and verifiedPayload checks the signature before either parse method reads the
 * JSON. The parse methods return null instead of throwing, so a caller can try one kind and then
 * the other. The HMAC key lives only in this object, so a token made by another TokenHandler
 * object does not verify.
 */
package com.garravan.irt.shared.auth;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.common.model.auth.User;
import com.garravan.irt.service.IrtOauthClientService;
import com.garravan.irt.service.UserService;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * The instance's own access tokens: the user as JSON (username, name, roles, expiry), Base64url,
 * a dot, and its HMAC-SHA256 signature with a key made at start. A token is accepted while it is
 * unexpired and its user is still active; the user is read anew, so roles taken away count at once.
 */
@Slf4j
public class TokenHandler {

    /**
     * The response header that carries a new token; the UI keeps it and sends it back as
     * "Authorization: Bearer TOKEN".
     */
    public static final String TOKEN_HEADER = "IRT-AUTH-TOKEN";

    private static final String HMAC_ALGORITHM = "HmacSHA256";
    /**
     * Both user and client tokens expire this long after creation; e.g. a token made at 08:00 is
     * rejected after 20:00.
     */
    public static final Duration VALIDITY = Duration.ofHours(12);

    /**
     * Unknown properties are ignored, so a payload read as the other token kind yields empty
     * fields instead of an error, and the parse methods reject it through those missing fields.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * HMAC key: 32 random bytes, filled once in the constructor and never stored.
     */
    private final byte[] secret = new byte[32];
    private final UserService userService;
    private final IrtOauthClientService irtOauthClientService;

    public TokenHandler(UserService userService, IrtOauthClientService irtOauthClientService) {
        this.userService = userService;
        this.irtOauthClientService = irtOauthClientService;
        new SecureRandom().nextBytes(secret);
    }

    /**
     * Also stamps the token's expiry on the given user.
     */
    public String createTokenForUser(User user) {
        // The caller's user object gets the expiry too, not only the copy put into the token.
        user.setExpires(System.currentTimeMillis() + VALIDITY.toMillis());
        // Only username, name, roles and expiry go into the payload, which is Base64 and not
        // encrypted, so the copy keeps it to those fields.
        User tokenUser = new User();
        tokenUser.setUsername(user.getUsername());
        tokenUser.setName(user.getName());
        tokenUser.setRoles(user.getRoles());
        tokenUser.setExpires(user.getExpires());
        return signedToken(tokenUser, user.getUsername());
    }

    /**
     * The stored user the token was made for, or null for a token that is not this instance's, is
     * forged or expired, or whose user is gone or inactive.
     */
    public User parseUserFromToken(String token) {
        try {
            byte[] payload = verifiedPayload(token);
            if (payload == null) {
                return null;
            }
            User tokenUser = OBJECT_MAPPER.readValue(payload, User.class);
            // A client token carries no username field, so it stops here; so does a token whose
            // expiry has passed.
            if (tokenUser.getUsername() == null || tokenUser.getExpires() < System.currentTimeMillis()) {
                return null;
            }
            // The user is read from storage on every call, so a missing user ends in
            // UsernameNotFoundException and a disabled one in null.
            User user = userService.loadUserByUsername(tokenUser.getUsername());
            return user.isEnabled() ? user : null;
        } catch (IllegalArgumentException | UsernameNotFoundException e) {
            return null;
        } catch (Exception e) {
            log.debug("Token not accepted", e);
            return null;
        }
    }

    /**
     * A token for an OAuth client of the public API: its client id and expiry, signed as user tokens are.
     */
    public String createTokenForClient(IrtOauthClient client) {
        return signedToken(new ClientToken(client.getClientId(), System.currentTimeMillis() + VALIDITY.toMillis()), client.getClientId());
    }

    private String signedToken(Object content, String owner) {
        try {
            byte[] payload = OBJECT_MAPPER.writeValueAsBytes(content);
            // Token = Base64url(payload) + "." + Base64url(HMAC of payload); any failure becomes
            // an IllegalStateException naming the owner.
            return encode(payload) + "." + encode(sign(payload));
        } catch (Exception e) {
            throw new IllegalStateException("Can't create a token for " + owner, e);
        }
    }

    /**
     * The client the token was made for, or null for a token that is not a client's, is forged or
     * expired, or whose client is gone.
     */
    public IrtOauthClient parseClientFromToken(String token) {
        try {
            byte[] payload = verifiedPayload(token);
            ClientToken clientToken = payload != null ? OBJECT_MAPPER.readValue(payload, ClientToken.class) : null;
            // A user token read as a ClientToken has no clientId and is turned away here.
            if (clientToken == null || clientToken.clientId() == null || clientToken.expires() < System.currentTimeMillis()) {
                return null;
            }
            // An exception from the lookup is caught below as well and turns into null.
            return irtOauthClientService.getByClientId(clientToken.clientId());
        } catch (Exception e) {
            log.debug("Client token not accepted", e);
            return null;
        }
    }

    /**
     * The token's payload when its signature is this instance's, else null.
     */
    private byte[] verifiedPayload(String token) throws GeneralSecurityException {
        int dot = token.indexOf('.');
        // Exactly one dot, not at the start: "a.b" passes, while "ab", ".b" and "a.b.c" are
        // rejected.
        if (dot <= 0 || dot != token.lastIndexOf('.')) {
            return null;
        }
        byte[] payload = Base64.getUrlDecoder().decode(token.substring(0, dot));
        byte[] signature = Base64.getUrlDecoder().decode(token.substring(dot + 1));
        // The signature is recomputed over the decoded payload and compared with
        // MessageDigest.isEqual, whose running time doesn't depend on where the bytes first
        // differ.
        return MessageDigest.isEqual(sign(payload), signature) ? payload : null;
    }

    private byte[] sign(byte[] payload) throws GeneralSecurityException {
        // A new Mac on every call, since a Mac instance holds state and must not be shared between
        // concurrent requests.
        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(new SecretKeySpec(secret, HMAC_ALGORITHM));
        return mac.doFinal(payload);
    }

    private static String encode(byte[] bytes) {
        // URL-safe alphabet without padding, so a token contains only letters, digits, '-', '_'
        // and its one dot.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Payload of a client token; its JSON has the fields clientId and expires.
     */
    private record ClientToken(String clientId, long expires) {
    }
}
