// Stand-in for the beans of single sign-on; in logon mode LOCAL_USERS they are made but not used.
package com.garravan.irt.shared.auth.sso;

import com.garravan.irt.service.UserService;
import com.garravan.irt.shared.auth.TokenHandler;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;

/**
 * Creates the single sign-on handlers and the request resolver as beans so the security
 * configuration can inject them.
 */
@Configuration
public class SsoBeansFactory {

    /**
     * The success handler needs UserService to find the local user and TokenHandler to issue that
     * user's token.
     */
    @Bean
    public SsoSuccessfulAuthHandler ssoSuccessfulAuthHandler(UserService userService, TokenHandler tokenHandler) {
        return new SsoSuccessfulAuthHandler(userService, tokenHandler);
    }

    @Bean
    public SsoAuthenticationFailureHandler ssoAuthenticationFailureHandler() {
        return new SsoAuthenticationFailureHandler();
    }

    /**
     * The repository arrives as an ObjectProvider, so this bean is created even when no
     * ClientRegistrationRepository bean exists; the resolver then resolves nothing.
     */
    @Bean
    public CustomOAuthRequestResolver customOAuthRequestResolver(
        ObjectProvider<ClientRegistrationRepository> clientRegistrationRepository, CustomOAuthParameters oAuthParameters) {
        return new CustomOAuthRequestResolver(clientRegistrationRepository, oAuthParameters);
    }
}
