/*
 * Builds two Spring Security filter chains for the on-premise deployment. An order-0 chain lets
 * static assets and a few listed paths through with no security context, session, request cache or
 * CSRF. A catch-all chain handles every other request. That chain reads the application's feature
 * state once when the bean is created, and its logon mode and flags decide which
 * instance-monitoring rules apply and whether form login, OAuth2 SSO login or a JWT resource
 * server is wired in. Its path rules are evaluated in declaration order, so the first matching
 * rule decides access, and a header writer adds referrer, content-security and cross-origin
 * headers chosen by request path.
 */
package com.garravan.irt.config.security;

import com.garravan.irt.common.model.enumeration.UserRole;
import com.garravan.irt.config.LogonMode;
import com.garravan.irt.rest.dto.AppConfigDto;
import com.garravan.irt.service.configuration.AppConfigService;
import com.garravan.irt.shared.auth.CustomBearerTokenResolver;
import com.garravan.irt.shared.auth.JwtAuthenticationFilter;
import com.garravan.irt.shared.auth.RestAuthenticationEntryPoint;
import com.garravan.irt.shared.auth.TokenAuthenticationFilter;
import com.garravan.irt.shared.auth.sso.CustomOAuthRequestResolver;
import com.garravan.irt.shared.auth.sso.SsoAuthenticationFailureHandler;
import com.garravan.irt.shared.auth.sso.SsoSuccessfulAuthHandler;
import com.garravan.irt.shared.configuration.SecurityConfigUtils;
import com.sap.cloud.security.spring.config.IdentityServicesPropertySourceFactory;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.annotation.Order;
import org.springframework.core.convert.converter.Converter;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.web.authentication.BearerTokenAuthenticationFilter;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;

/**
 * Holds the injected security collaborators and exposes the two chains as beans; the generated log
 * field records which logon features were switched on when the main chain was built.
 */
@Slf4j
@PropertySource(value = "", ignoreResourceNotFound = true, factory = IdentityServicesPropertySourceFactory.class)
public class OnPremiseWebSecurityConfig {

    /**
     * Runs after a successful form login submitted to /login; only wired when form logon is
     * enabled.
     */
    private final SavedRequestAwareAuthenticationSuccessHandler customAuthenticationSuccessHandler;
    /**
     * Inserted into the main chain by every enabled logon branch: after the username/password
     * filter for form or SSO login, and before the bearer-token filter in BTP_MODE.
     */
    private final TokenAuthenticationFilter tokenAuthenticationFilter;
    /**
     * Only used in BTP_MODE, where it runs directly after the bearer-token filter.
     */
    private final JwtAuthenticationFilter jwtAuthenticationFilter;
    /**
     * Receives successful OAuth2 SSO logins; only wired when SSO logon is enabled.
     */
    private final SsoSuccessfulAuthHandler ssoSuccessfulAuthHandler;
    /**
     * Keystore location from server.ssl.key-store, or null when the property is absent; it is only
     * written to the log when SSO login is enabled.
     */
    private final String keystorePath;

    /**
     * Receives failed OAuth2 SSO logins; paired with the success handler above in the SSO branch.
     */
    private final SsoAuthenticationFailureHandler ssoAuthenticationFailureHandler;

    /**
     * Supplies the feature state (logon mode and which logon types are enabled) that shapes the
     * main chain.
     */
    private final AppConfigService appConfigService;

    /**
     * Resolves the OAuth2 authorization requests that start the SSO login flow.
     */
    private final CustomOAuthRequestResolver customOAuthRequestResolver;

    /**
     * Null when no such converter bean exists, because injection is optional; only the BTP_MODE
     * branch passes it to the JWT resource-server configuration.
     */
    private final Converter<Jwt, AbstractAuthenticationToken> jwtAuthenticationConverter;

    /**
     * From irt.config.instance-monitoring.enabled, false by default; when false, every
     * /instance-monitoring path not claimed by the static-asset chain is denied.
     */
    private final boolean enableInstanceMonitoring;

    public OnPremiseWebSecurityConfig(
        SavedRequestAwareAuthenticationSuccessHandler customAuthenticationSuccessHandler,
        TokenAuthenticationFilter tokenAuthenticationFilter,
        JwtAuthenticationFilter jwtAuthenticationFilter,
        SsoSuccessfulAuthHandler ssoSuccessfulAuthHandler,
        @Value("${server.ssl.key-store:#{null}}") String keystorePath,
        SsoAuthenticationFailureHandler ssoAuthenticationFailureHandler,
        AppConfigService appConfigService,
        CustomOAuthRequestResolver oAuthRequestResolver,
        @Autowired(required = false) Converter<Jwt, AbstractAuthenticationToken> jwtAuthenticationConverter,
        @Value("${irt.config.instance-monitoring.enabled:false}") boolean enableInstanceMonitoring

    ) {
        this.customAuthenticationSuccessHandler = customAuthenticationSuccessHandler;
        this.tokenAuthenticationFilter = tokenAuthenticationFilter;
        this.jwtAuthenticationFilter = jwtAuthenticationFilter;
        this.ssoSuccessfulAuthHandler = ssoSuccessfulAuthHandler;
        this.keystorePath = keystorePath;
        this.ssoAuthenticationFailureHandler = ssoAuthenticationFailureHandler;
        this.appConfigService = appConfigService;
        this.customOAuthRequestResolver = oAuthRequestResolver;
        this.jwtAuthenticationConverter = jwtAuthenticationConverter;
        this.enableInstanceMonitoring = enableInstanceMonitoring;

    }

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        // Read once while the chain is built; later changes to the logon mode or enabled logon
        // types take effect only when this bean is created again.
        AppConfigDto featuresState = appConfigService.getFeaturesState();
        // Claims every path, so this chain must stay behind the narrower resources chain in
        // ordering.
        HttpSecurity rootSecurityConfig = http.securityMatcher(new OrRequestMatcher(
            SecurityConfigUtils.antMatchers(
                "/**"
            )));
        // No HTTP session is created to hold the security context, so each request must
        // authenticate again through a token filter or login flow. RestAuthenticationEntryPoint is
        // the default entry point for every path, so it answers unauthenticated access to
        // protected endpoints.
        rootSecurityConfig.sessionManagement(
                sessionManagementCustomizer -> sessionManagementCustomizer.sessionCreationPolicy(SessionCreationPolicy.STATELESS)
            ).exceptionHandling(exceptionHandlingCustomizer -> exceptionHandlingCustomizer
                .defaultAuthenticationEntryPointFor(new RestAuthenticationEntryPoint(), new AntPathRequestMatcher("/**"))
            )
            .authorizeHttpRequests(
                authorizeRequestsConfig -> {
                    // Instance-monitoring rules are declared first so they win over the generic
                    // rules below. Static files such as /instance-monitoring/app.js never reach
                    // these rules, because the order-0 chain handles them first.
                    if (enableInstanceMonitoring) {
                        // In BTP_MODE the whole instance-monitoring tree needs the IRTAdmin role,
                        // which Spring checks as the authority ROLE_IRTAdmin.
                        if (featuresState.getLogonMode() == LogonMode.BTP_MODE) {
                            authorizeRequestsConfig.requestMatchers(
                                    SecurityConfigUtils.antMatchers(
                                        "/instance-monitoring/**"
                                    )
                                )
                                .hasRole(
                                    "IRTAdmin"
                                );
                        } else {
                            authorizeRequestsConfig.requestMatchers(
                                    SecurityConfigUtils.antMatchers(
                                        HttpMethod.GET,
                                        "/instance-monitoring"
                                    )
                                ).permitAll()
                                .requestMatchers(
                                    SecurityConfigUtils.antMatchers(
                                        HttpMethod.POST,
                                        "/instance-monitoring/backend/login"
                                    )
                                ).permitAll()
                                .requestMatchers(
                                    SecurityConfigUtils.antMatchers(
                                        "/instance-monitoring/**"
                                    )
                                ).hasRole(
                                    "IRTAdmin"
                                );
                        }
                    } else {
                        // With monitoring disabled, the tree is closed to every caller,
                        // authenticated or not.
                        authorizeRequestsConfig.requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                "/instance-monitoring/**"
                            )
                        ).denyAll();
                    }

                    authorizeRequestsConfig.requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                HttpMethod.GET,
                                "/", "/index.html"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                HttpMethod.GET,
                                "/health"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                "/login"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                "/restart"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                "/oauth/**"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                "/login/oauth2/**"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                HttpMethod.GET,
                                "/swagger-ui/**"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                HttpMethod.GET,
                                "/v3/api-docs/**"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                HttpMethod.GET,
                                "/swagger-resources/**"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                HttpMethod.GET,
                                "/webjars/**"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                HttpMethod.GET,
                                "/api/public/configuration/features"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                HttpMethod.GET,
                                "/restart"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                HttpMethod.GET,
                                "/actuator/hawtio"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                HttpMethod.GET,
                                "/actuator/hawtio/**"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                HttpMethod.GET,
                                "/actuator/loggers"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                HttpMethod.GET,
                                "/actuator/loggers/**"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                HttpMethod.GET,
                                "/api/scenario-mapping/*"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                HttpMethod.GET,
                                "/api/anonymization-variables/*"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                HttpMethod.GET,
                                "/api/message/groovy-script/*"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                HttpMethod.GET,
                                "/api/message/test-data/*"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                HttpMethod.GET,
                                "/api/test-run-result/groovy-script/*"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                HttpMethod.GET,
                                "/api/test-case/groovy-scripts-test-data/*"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                HttpMethod.GET,
                                "/api/ctt/agent/*/operation-mapping-usage/report/*"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                HttpMethod.GET,
                                "/api/tracked-object/simplified-iFlow-payload/*"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                HttpMethod.GET,
                                "/api/tracked-object/*/message-mappings-comparison-report/*"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                HttpMethod.GET,
                                "/api/tracked-object/*/message-mapping-report/*"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                HttpMethod.GET,
                                "/api/tracked-object/reports/cpi-iflow/message-mappings-diff-report/*"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                HttpMethod.GET,
                                "/api/transport/transport-items/reports/*/message-mappings-diff-report/*"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                HttpMethod.GET,
                                "/api/ticket/report/*"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                HttpMethod.GET,
                                "/api/idp/**"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                HttpMethod.POST,
                                "/api/api-proxy/record-messages"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                HttpMethod.DELETE,
                                "/tokens/revoke"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                "/api/v1/**"
                            )
                        ).permitAll()
                        .requestMatchers(
                            SecurityConfigUtils.antMatchers(
                                "/api/**"
                            )
                        ).hasAnyRole(
                            Arrays.stream(UserRole.values()).map(UserRole::getName).toArray(String[]::new)
                        )
                        .anyRequest()
                        .authenticated();
                }
            )
            .csrf(csrfCustomizer -> csrfCustomizer.disable())
            .headers(headersCustomizer -> headersCustomizer.xssProtection(xssCustomizer -> {
                }
            ).addHeaderWriter((request, response) -> {
                // public API and token endpoints send no referrer at all
                if (StringUtils.startsWithAny(request.getRequestURI(), "/api/v1", "/oauth/token")) {
                    // Prefix match: /api/v1/items and /oauth/token both land here and get only
                    // this referrer header, without the CSP and cross-origin headers below.
                    response.setHeader("Referrer-Policy", "no-referrer");
                } else {
                    // Instance-monitoring pages get no Content-Security-Policy from this writer,
                    // while the remaining headers below still apply to them.
                    if (!request.getRequestURI().startsWith("/instance-monitoring")) {
                        // Limits styles, scripts and images to the same origin plus one external
                        // stylesheet host, forbids plugin objects and blocks framing of the page.
                        response.setHeader(
                            "Content-Security-Policy",
                            "style-src 'self' https://fonts.googleapis.com; " +
                                "script-src 'self'; " +
                                "img-src 'self'; " +
                                "object-src 'none'; " +
                                "frame-ancestors 'none'"
                        );
                    }
                    // Sends only the origin on cross-origin requests and the full URL on
                    // same-origin ones.
                    response.setHeader("Referrer-Policy", "strict-origin-when-cross-origin");
                    // Together with the next two headers, isolates the page: embedded resources
                    // must opt in to being loaded, cross-origin openers are cut off, and this
                    // server's resources load only for same-origin pages.
                    response.setHeader("Cross-Origin-Embedder-Policy", "require-corp");
                    response.setHeader("Cross-Origin-Opener-Policy", "same-origin");
                    response.setHeader("Cross-Origin-Resource-Policy", "same-origin");
                    // Tells plugin clients not to load cross-domain policy files from this host.
                    response.setHeader("X-Permitted-Cross-Domain-Policies", "none");
                }
            }));

        // Form login posts an email and password to /login, which is opened in the rules above;
        // the token filter runs right after the username/password filter.
        if (featuresState.isFormLogonEnabled()) {
            log.info("enabling formLogon,  logonMode is : {}", featuresState.getLogonMode());
            // The login page is a fragment route of the single-page app; a failed login replies
            // 401 with the standard reason phrase via sendError instead of redirecting back to it.
            http.addFilterAfter(tokenAuthenticationFilter, UsernamePasswordAuthenticationFilter.class)
                .formLogin(formLoginCustomizer -> formLoginCustomizer.loginPage("/#/login")
                    .loginProcessingUrl("/login")
                    .usernameParameter("email")
                    .successHandler(customAuthenticationSuccessHandler)
                    .failureHandler(
                        (request, response, exception) ->
                            response.sendError(HttpStatus.UNAUTHORIZED.value(), HttpStatus.UNAUTHORIZED.getReasonPhrase())
                    )
                );
        }
        if (featuresState.isSsoLogonEnabled()) {
            log.info("enabling SSO login, keystore path: {}, logon mode: {}", keystorePath, featuresState.getLogonMode());
            // Adds the same token filter in the same position as the form-login branch;
            // authorization requests go through the custom resolver, and outcomes go to the SSO
            // success and failure handlers.
            http.addFilterAfter(tokenAuthenticationFilter, UsernamePasswordAuthenticationFilter.class)
                .oauth2Login(oauth2LoginCustomizer ->
                    oauth2LoginCustomizer.authorizationEndpoint(authorizationEndpointCustomizer -> authorizationEndpointCustomizer
                            .authorizationRequestResolver(customOAuthRequestResolver)
                        )
                        .successHandler(ssoSuccessfulAuthHandler)
                        .failureHandler(ssoAuthenticationFailureHandler)
                );
        }

        // BTP_MODE makes the chain a JWT resource server. The token filter runs before
        // bearer-token authentication and the JWT filter after it, tokens are located by
        // CustomBearerTokenResolver, and they are turned into authentication objects by the
        // optional converter.
        if (featuresState.getLogonMode().equals(LogonMode.BTP_MODE)) {
            log.info("BTP_MODE is on");
            // Bearer-token failures go to a RestAuthenticationEntryPoint, matching the entry point
            // used for the rest of the chain.
            http.addFilterBefore(tokenAuthenticationFilter, BearerTokenAuthenticationFilter.class)
                .addFilterAfter(jwtAuthenticationFilter, BearerTokenAuthenticationFilter.class)
                .oauth2ResourceServer(oauth2ResourceServerCustomizer -> oauth2ResourceServerCustomizer.authenticationEntryPoint(new RestAuthenticationEntryPoint())
                    .bearerTokenResolver(new CustomBearerTokenResolver())
                    .jwt(jwtCustomizer -> jwtCustomizer
                        .jwtAuthenticationConverter(jwtAuthenticationConverter)
                    )
                );
        }
        // The logon branches above are additive, so enabling form, SSO and BTP_MODE together
        // stacks all three onto one chain.
        return http.build();
    }

    /**
     * Order 0 puts this chain ahead of the catch-all chain, so any path matching resourcesToIgnore
     * is served here and never sees the role rules.
     */
    @Bean
    @Order(0)
    public SecurityFilterChain resources(HttpSecurity http) throws Exception {
        http
            .securityMatcher(
                new OrRequestMatcher(
                    SecurityConfigUtils.antMatchers(resourcesToIgnore())
                )
            )
            .authorizeHttpRequests(httpAuthConfig -> httpAuthConfig.anyRequest().permitAll())
            .requestCache(requestCacheCustomizer -> requestCacheCustomizer.disable())
            .csrf(csrfCustomizer -> csrfCustomizer.disable())
            .securityContext(securityContextCustomizer -> securityContextCustomizer.disable())
            .sessionManagement(sessionManagementCustomizer -> sessionManagementCustomizer.disable());
        return http.build();
    }

    private String[] resourcesToIgnore() {
        return new String[]{
            "/instance-monitoring/**/*.html",
            "/instance-monitoring/**/*.js",
            "/instance-monitoring/**/*.png",
            "/instance-monitoring/**/*.svg",
            "/instance-monitoring/**/*.xml",
            "/instance-monitoring/**/*.properties",
            "/instance-monitoring/**/*.css",
            "/instance-monitoring/**/*.woff",
            "/instance-monitoring/**/*.woff2",
            "/instance-monitoring/**/*.ttf",
            "/instance-monitoring/**/*.ico",

            "/api/cpi-testing-mock-data/step/*",
            "/swagger-ui.html",
            "/offline-404.html",

            "/*/**/*.html",
            "/**/*.js",
            "/**/*.png",
            "/**/*.svg",
            "/**/*.xml",
            "/**/*.json",
            "/**/*.properties",
            "/**/*.css",
            "/**/*.woff",
            "/**/*.woff2",
            "/**/*.ttf",
        };
    }

}
