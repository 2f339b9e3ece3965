/*
 * Reads a Bearer token from the Authorization header and asks TokenHandler for a user first and a
 * client only when no user comes back. An accepted token puts a matching authentication into a new
 * security context. Tokens neither parse accepts, and requests without a Bearer header, go down
 * the chain unauthenticated.
 */
package com.garravan.irt.shared.auth;

import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.common.model.auth.User;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authenticates a request that carries one of the instance's own tokens (issued at log in, or to
 * an OAuth client at /oauth/token, whose scopes become its authorities) as
 * "Authorization: Bearer TOKEN". Other requests pass on unauthenticated; in BTP mode a JWT in that
 * header is left to the resource server filter.
 */
@RequiredArgsConstructor
public class TokenAuthenticationFilter extends OncePerRequestFilter {

    private static final String BEARER_PREFIX = "Bearer ";

    private final TokenHandler tokenHandler;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
        throws ServletException, IOException {
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        if (header != null && header.startsWith(BEARER_PREFIX)) {
            // The text after "Bearer " with surrounding blanks removed; the prefix check is
            // case-sensitive, so a header starting "bearer " is ignored.
            String token = header.substring(BEARER_PREFIX.length()).trim();
            User user = tokenHandler.parseUserFromToken(token);
            IrtOauthClient client = user == null ? tokenHandler.parseClientFromToken(token) : null;
            if (user != null) {
                authenticate(user, user.getAuthorities());
            } else if (client != null) {
                // The client's scope string is split on whitespace and each part becomes one
                // authority, e.g. "read write" gives authorities read and write.
                List<SimpleGrantedAuthority> scopes = Arrays.stream(StringUtils.split(client.getDeserializedAdditionalData().getScope()))
                    .map(SimpleGrantedAuthority::new).toList();
                authenticate(IrtOauthClient.toAuthorizedUser(client), scopes);
            }
        }
        // Runs in every case; rejecting unauthenticated requests is left to later filters and the
        // entry point.
        filterChain.doFilter(request, response);
    }

    private static void authenticate(Object principal, Collection<? extends GrantedAuthority> authorities) {
        // A fresh context is set rather than changing the current one, so a context object held
        // elsewhere is not altered.
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(UsernamePasswordAuthenticationToken.authenticated(principal, null, authorities));
        SecurityContextHolder.setContext(context);
    }
}
