// Stand-in for the single sign-on success handling; not used in logon mode LOCAL_USERS.
package com.garravan.irt.shared.auth.sso;

import com.garravan.irt.common.model.auth.User;
import com.garravan.irt.service.UserService;
import com.garravan.irt.shared.auth.TokenHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;

/**
 * A user signed on by the identity provider gets the instance's token of the local user with the
 * same email (header IRT-AUTH-TOKEN); a person with no local user is refused with 401.
 */
@RequiredArgsConstructor
public class SsoSuccessfulAuthHandler implements AuthenticationSuccessHandler {

    /**
     * Used to find the local user whose username equals the authenticated name.
     */
    private final UserService userService;
    private final TokenHandler tokenHandler;

    /**
     * No redirect or body is written: on success the caller gets only the token header, and the
     * response status is left as it is.
     */
    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication)
        throws IOException {
        try {
            // UsernameNotFoundException marks an unknown name and is the only exception turned
            // into 401; any other failure, including one from token creation, propagates.
            User user = userService.loadUserByUsername(authentication.getName());
            // The token is created for the loaded local user, not for the identity provider's
            // principal.
            response.setHeader(TokenHandler.TOKEN_HEADER, tokenHandler.createTokenForUser(user));
        } catch (UsernameNotFoundException e) {
            response.sendError(HttpStatus.UNAUTHORIZED.value(), HttpStatus.UNAUTHORIZED.getReasonPhrase());
        }
    }
}
