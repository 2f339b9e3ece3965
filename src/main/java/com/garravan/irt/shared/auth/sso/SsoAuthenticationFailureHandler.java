// Stand-in for the single sign-on failure handling; not used in logon mode LOCAL_USERS.
package com.garravan.irt.shared.auth.sso;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;

/**
 * A failed single sign-on is refused with 401.
 */
@Slf4j
public class SsoAuthenticationFailureHandler implements AuthenticationFailureHandler {

    /**
     * Only the exception message is logged, at warning level, without its stack trace. sendError
     * answers with status 401 and the reason phrase "Unauthorized" instead of a redirect, and
     * commits the response.
     */
    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception)
        throws IOException {
        log.warn("Single sign-on failed: {}", exception.getMessage());
        response.sendError(HttpStatus.UNAUTHORIZED.value(), HttpStatus.UNAUTHORIZED.getReasonPhrase());
    }
}
