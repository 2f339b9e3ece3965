// Stand-in for the JWT user mapping of BTP mode (XSUAA-issued JWTs); not used in logon mode LOCAL_USERS.
package com.garravan.irt.shared.auth;

import com.garravan.irt.common.model.auth.User;
import com.garravan.irt.common.model.auth.UserAuthority;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Replaces an authenticated JWT by a User of the default organization, so the services find the
 * same kind of principal as with local users: username from the "email" claim (else the subject),
 * roles from the token's "ROLE_" authorities.
 */
public class JwtAuthenticationFilter extends OncePerRequestFilter {

    /**
     * Every user built from a JWT gets this organization; no claim of the token is read for it.
     */
    private final String defaultOrganizationId;

    public JwtAuthenticationFilter(String defaultOrganizationId) {
        this.defaultOrganizationId = defaultOrganizationId;
    }

    /**
     * Needs to run after the resource server has authenticated the JWT; any earlier, the context
     * holds no JwtAuthenticationToken and the request passes through unchanged.
     */
    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
        throws ServletException, IOException {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Any other authentication, such as one set by TokenAuthenticationFilter, or none at all,
        // is left untouched.
        if (authentication instanceof JwtAuthenticationToken jwtAuthentication) {
            Jwt jwt = jwtAuthentication.getToken();
            User user = new User();
            // A blank or missing email claim falls back to the subject, e.g. email "" and subject
            // "u123" give username u123.
            user.setUsername(StringUtils.defaultIfBlank(jwt.getClaimAsString("email"), jwt.getSubject()));
            user.setName(StringUtils.defaultIfBlank(jwt.getClaimAsString("given_name"), user.getUsername()));
            user.setOrganizationId(defaultOrganizationId);
            // The user is built from the token alone and marked active; no stored user is looked
            // up.
            user.setActive(true);
            Set<UserAuthority> authorities = new HashSet<>();
            // Every authority of the JWT authentication is copied by its string, whatever its
            // prefix.
            for (GrantedAuthority grantedAuthority : jwtAuthentication.getAuthorities()) {
                UserAuthority authority = new UserAuthority();
                authority.setAuthority(grantedAuthority.getAuthority());
                authorities.add(authority);
            }
            user.setAuthorities(authorities);
            // The JWT stays available as the credentials, and the same UserAuthority set serves as
            // the user's authorities and the new authentication's.
            SecurityContextHolder.getContext().setAuthentication(
                UsernamePasswordAuthenticationToken.authenticated(user, jwt, authorities));
        }
        // The chain continues whether or not the authentication was replaced.
        filterChain.doFilter(request, response);
    }
}
