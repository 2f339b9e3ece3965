// Stand-in for the single sign-on authorization request resolver; not used in logon mode LOCAL_USERS.
package com.garravan.irt.shared.auth.sso;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.DefaultOAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationRequest;

/**
 * The default authorization requests (/oauth2/authorization/{registrationId}) with the additional
 * parameters of CustomOAuthParameters; none without a client registration.
 */
public class CustomOAuthRequestResolver implements OAuth2AuthorizationRequestResolver {

    /**
     * Held as an ObjectProvider and asked on every resolve, so the resolver can exist without any
     * client registration repository and then resolves nothing.
     */
    private final ObjectProvider<ClientRegistrationRepository> clientRegistrationRepository;
    private final CustomOAuthParameters oAuthParameters;

    public CustomOAuthRequestResolver(ObjectProvider<ClientRegistrationRepository> clientRegistrationRepository,
                                      CustomOAuthParameters oAuthParameters) {
        this.clientRegistrationRepository = clientRegistrationRepository;
        this.oAuthParameters = oAuthParameters;
    }

    /**
     * Returns null when there is no repository or the default resolver finds no authorization
     * request in this request; customize passes that null through unchanged.
     */
    @Override
    public OAuth2AuthorizationRequest resolve(HttpServletRequest request) {
        OAuth2AuthorizationRequestResolver delegate = delegate();
        return customize(delegate == null ? null : delegate.resolve(request));
    }

    /**
     * Works like the other resolve, except that the registration id is given by the caller instead
     * of being taken from the path.
     */
    @Override
    public OAuth2AuthorizationRequest resolve(HttpServletRequest request, String clientRegistrationId) {
        OAuth2AuthorizationRequestResolver delegate = delegate();
        return customize(delegate == null ? null : delegate.resolve(request, clientRegistrationId));
    }

    /**
     * A new default resolver is built on each call for the base path "/oauth2/authorization".
     * Requests to /oauth2/authorization/{registrationId} are matched, and a repository that
     * becomes available later is still used.
     */
    private OAuth2AuthorizationRequestResolver delegate() {
        ClientRegistrationRepository repository = clientRegistrationRepository.getIfAvailable();
        return repository == null ? null : new DefaultOAuth2AuthorizationRequestResolver(repository, "/oauth2/authorization");
    }

    private OAuth2AuthorizationRequest customize(OAuth2AuthorizationRequest authorizationRequest) {
        if (authorizationRequest == null) {
            return null;
        }
        // from copies every field of the built request. The consumer receives its additional
        // parameters map, and putAll adds the configured entries, so a configured key replaces an
        // existing value of the same name.
        return OAuth2AuthorizationRequest.from(authorizationRequest)
            .additionalParameters(parameters -> parameters.putAll(oAuthParameters.getAdditionalParameters()))
            .build();
    }
}
