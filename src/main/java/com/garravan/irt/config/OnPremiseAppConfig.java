/*
 * Switches on Spring web security, plus method-level security that also honors @Secured. It pulls
 * in the root security, SSO bean, on-premise web security and on-premise security bean
 * configurations, and binds CustomOAuthParameters from configuration properties so those imports
 * can inject it.
 */
package com.garravan.irt.config;

import com.garravan.irt.config.security.OnPremiseSecurityBeanFactory;
import com.garravan.irt.config.security.OnPremiseWebSecurityConfig;
import com.garravan.irt.shared.auth.sso.CustomOAuthParameters;
import com.garravan.irt.shared.auth.sso.SsoBeansFactory;
import com.garravan.irt.shared.configuration.RootSecurityConfig;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;

@Configuration
@EnableWebSecurity
@EnableMethodSecurity(securedEnabled = true)
@Import({
    RootSecurityConfig.class,
    SsoBeansFactory.class,
    OnPremiseWebSecurityConfig.class,
    OnPremiseSecurityBeanFactory.class
})
@EnableConfigurationProperties(CustomOAuthParameters.class)
public class OnPremiseAppConfig {}
