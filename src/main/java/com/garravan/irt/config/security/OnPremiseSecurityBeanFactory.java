/*
 * Supplies the password encoder and the success handler used by local-user form logon. On success,
 * the handler takes the authenticated principal and issues a token for it through TokenHandler. It
 * then writes the user to the response body with the injected ObjectMapper and finally clears the
 * stored logon error from the session.
 */
package com.garravan.irt.config.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.model.auth.User;
import com.garravan.irt.shared.auth.TokenHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.security.core.Authentication;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;

/**
 * Beans of the form logon of local users: how stored passwords are checked ("{bcrypt}..."), and
 * the answer to a successful POST /login: the token in the header IRT-AUTH-TOKEN and the user
 * (name, roles, expiry) as JSON, instead of a redirect.
 */
@Configuration
public class OnPremiseSecurityBeanFactory {

    @Bean
    public PasswordEncoder passwordEncoder() {
        // A delegating encoder: the {id} prefix of a stored hash selects the algorithm, and new
        // hashes are encoded with bcrypt.
        return PasswordEncoderFactories.createDelegatingPasswordEncoder();
    }

    @Bean
    public SavedRequestAwareAuthenticationSuccessHandler customAuthenticationSuccessHandler(TokenHandler tokenHandler,
                                                                                          ObjectMapper objectMapper) {
        return new SavedRequestAwareAuthenticationSuccessHandler() {
            @Override
            public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication)
                throws IOException {
                // The cast expects the authentication provider to put a User in the principal; any
                // other principal type throws ClassCastException.
                User user = (User) authentication.getPrincipal();
                // Set before the body is written, because headers can no longer be added once
                // writing commits the response.
                response.setHeader(TokenHandler.TOKEN_HEADER, tokenHandler.createTokenForUser(user));
                response.setContentType(MediaType.APPLICATION_JSON_VALUE);
                objectMapper.writeValue(response.getOutputStream(), user);
                // Removes a leftover authentication exception from the session, so an earlier
                // failed attempt is not reported after this success.
                clearAuthenticationAttributes(request);
            }
        };
    }
}
