// Stand-in for the bearer token resolution of BTP mode (XSUAA-issued JWTs); not used in logon mode LOCAL_USERS.
package com.garravan.irt.shared.auth;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.server.resource.web.BearerTokenResolver;
import org.springframework.security.oauth2.server.resource.web.DefaultBearerTokenResolver;

/**
 * The bearer token for the JWT resource server, unless the request was already authenticated by
 * the instance's own token (TokenAuthenticationFilter runs first).
 */
public class CustomBearerTokenResolver implements BearerTokenResolver {

    /**
     * Reads the bearer token from the request whenever no authentication is present yet.
     */
    private final DefaultBearerTokenResolver delegate = new DefaultBearerTokenResolver();

    @Override
    public String resolve(HttpServletRequest request) {
        // A request already authenticated by the instance's own token yields no bearer token. The
        // JWT resource server then does not try to decode that token, which is not a JWT, and does
        // not reject the request.
        if (SecurityContextHolder.getContext().getAuthentication() != null) {
            return null;
        }
        return delegate.resolve(request);
    }
}
