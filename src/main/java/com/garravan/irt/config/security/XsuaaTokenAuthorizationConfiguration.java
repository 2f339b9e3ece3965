/*
 * Supplies the primary converter that turns a validated JWT into a Spring Security authentication
 * token. It hands that converter the configured xsappname and the injected OAuth parameters bean.
 * Being @Primary, this converter is chosen over any other bean of the same type when one is
 * injected by type.
 */
package com.garravan.irt.config.security;

import com.garravan.irt.shared.auth.XsuaaTokenAuthorizationCustomConverter;
import com.garravan.irt.shared.auth.sso.CustomOAuthParameters;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.oauth2.jwt.Jwt;

@Configuration
@Slf4j
@RequiredArgsConstructor
public class XsuaaTokenAuthorizationConfiguration {

    @Value("${sap.security.services.xsuaa.xsappname:}")
    private String xsappname;

    @Bean
    @Primary
    public Converter<Jwt, AbstractAuthenticationToken> jwtAuthenticationConverter(CustomOAuthParameters oAuthParams) {
        // Logged at debug level only, so the resolved property can be checked at startup without
        // adding to normal output.
        log.debug("xsappname: {}", xsappname);
        return new XsuaaTokenAuthorizationCustomConverter(xsappname, oAuthParams);
    }
}
