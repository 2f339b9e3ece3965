/*
 * Builds the OpenAPI description that Spring serves for the public API: a title and version, one
 * document-wide security requirement, and an OAuth2 scheme that uses the client-credentials flow.
 * The requirement and the scheme are joined only by the shared key "oauth2", so renaming one
 * without the other leaves the requirement pointing at no scheme. The scope list comes from a
 * private helper and is attached to the token flow.
 */
package com.garravan.irt.config;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.security.OAuthFlow;
import io.swagger.v3.oas.models.security.OAuthFlows;
import io.swagger.v3.oas.models.security.Scopes;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OpenApiConfig {

    private String serverUrl;

    /**
     * Takes the report.url property at construction, and the placeholder has no default, so the
     * application context fails to start if the property is not set.
     */
    public OpenApiConfig(@Value("${report.url}") String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Bean
    public OpenAPI customOpenAPI() {
        // The security item added at document level makes every operation require the oauth2
        // scheme unless an operation overrides it. The token URL is relative, so tools reading the
        // document resolve it against the server the API is served from.
        return new OpenAPI()
                .info(new Info()
                        .title("Garravan Tool Public API")
                        .version("1.0"))
                .addSecurityItem(new SecurityRequirement().addList("oauth2"))
                .components(new Components()
                        .addSecuritySchemes("oauth2", new SecurityScheme()
                                .type(SecurityScheme.Type.OAUTH2)
                                .flows(new OAuthFlows()
                                        .clientCredentials(new OAuthFlow()
                                                .tokenUrl("/oauth/token")
                                                .scopes(scopes()))
                                )));
    }

    /**
     * Each scope is registered with an empty description, so documentation tools show only the
     * names. Scopes is a map keyed by name, so adding the same name twice replaces the earlier
     * entry instead of adding a second one.
     */
    private Scopes scopes() {
        return new Scopes()
                .addString("agent:read", "")
                .addString("agent:manage", "")
                .addString("download", "")
                .addString("int-object:read", "")
                .addString("int-object.module:manage", "")
                .addString("int-object.config:write", "")
                .addString("message:read", "")
                .addString("polling:manage", "")
                .addString("recording:read", "")
                .addString("recording:manage", "")
                .addString("test-case:read", "")
                .addString("test-case:create", "")
                .addString("test-case:update", "")
                .addString("test-case:clean", "")
                .addString("test-case:delete", "")
                .addString("test-case:run", "")
                .addString("test-suite:read", "")
                .addString("test-suite:run", "")
                .addString("test-suite-run:read", "")
                .addString("test-run:read", "")
                .addString("test-run:update-inbound-correlation", "")
                .addString("ticket:read", "")
                .addString("ticket:run", "")
                .addString("ticket:import", "")
                .addString("ticket:create", "")
                .addString("ticket:resolve", "")
                .addString("transport:read", "")
                .addString("transport:prepare", "")
                .addString("transport:approval", "")
                .addString("transport:execution", "")
                .addString("ctt:sync", "")
                .addString("send-messages", "")
                .addString("idp:sign", "")
                .addString("event-mesh:read", "")
                .addString("event-mesh:send", "");
    }
}
