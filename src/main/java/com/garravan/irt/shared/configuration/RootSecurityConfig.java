/*
 * Builds the token handler and the two authentication filters, and keeps Spring Boot from adding
 * the filters to the servlet container on their own. Spring Boot registers every Filter bean as a
 * servlet filter unless a FilterRegistrationBean for that filter says otherwise; the disabled
 * registrations below do that, while the filter beans stay available for injection.
 */
package com.garravan.irt.shared.configuration;

import com.garravan.irt.service.IrtOauthClientService;
import com.garravan.irt.service.UserService;
import com.garravan.irt.shared.auth.JwtAuthenticationFilter;
import com.garravan.irt.shared.auth.TokenAuthenticationFilter;
import com.garravan.irt.shared.auth.TokenHandler;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The token handling shared by every logon mode. The authentication filters run only inside the
 * security filter chain, not a second time as plain servlet filters.
 */
@Configuration
public class RootSecurityConfig {

    @Bean
    public TokenHandler tokenHandler(UserService userService, IrtOauthClientService irtOauthClientService) {
        return new TokenHandler(userService, irtOauthClientService);
    }

    @Bean
    public TokenAuthenticationFilter tokenAuthenticationFilter(TokenHandler tokenHandler) {
        return new TokenAuthenticationFilter(tokenHandler);
    }

    @Bean
    public JwtAuthenticationFilter jwtAuthenticationFilter(@Value("${organization.default.id}") String defaultOrganizationId) {
        return new JwtAuthenticationFilter(defaultOrganizationId);
    }

    @Bean
    public FilterRegistrationBean<TokenAuthenticationFilter> tokenAuthenticationFilterRegistration(TokenAuthenticationFilter filter) {
        FilterRegistrationBean<TokenAuthenticationFilter> registration = new FilterRegistrationBean<>(filter);
        // A disabled registration only suppresses the automatic registration; without it every
        // request would pass this filter a second time, outside the security chain.
        registration.setEnabled(false);
        return registration;
    }

    @Bean
    public FilterRegistrationBean<JwtAuthenticationFilter> jwtAuthenticationFilterRegistration(JwtAuthenticationFilter filter) {
        FilterRegistrationBean<JwtAuthenticationFilter> registration = new FilterRegistrationBean<>(filter);
        registration.setEnabled(false);
        return registration;
    }
}
