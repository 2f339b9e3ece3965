// Stand-in for the OAuth settings of single sign-on and BTP mode; not used in logon mode LOCAL_USERS.
package com.garravan.irt.shared.auth.sso;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings irt.sso.*: the token claim that names the user, and parameters added to each
 * authorization request sent to the identity provider.
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "irt.sso")
public class CustomOAuthParameters {

    /**
     * The token claim read as the user's name; it is "email" when irt.sso sets no other.
     */
    private String usernameClaim = "email";

    /**
     * CustomOAuthRequestResolver adds these to every authorization request, replacing any request
     * parameter of the same name; an empty map adds nothing.
     */
    private Map<String, String> additionalParameters = new HashMap<>();
}
