// Stands in for the maker's client library (com.garravan.integration): how messages are sent to a system's endpoints.
package com.garravan.integration.common.entity.message_sender;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class MessageSendingAdditionalProperties implements Serializable {

    /**
     * Key of the HTTP client (and CSRF token) kept for these sending settings.
     */
    private String restTemplateWrapperKey;
    private boolean useOAuth;
    private String oauthTokenUrl;
    private boolean csrfProtected;

    public static MessageSendingAdditionalProperties oauth(String oauthTokenUrl, String restTemplateWrapperKey, boolean csrfProtected) {
        MessageSendingAdditionalProperties properties = basic(restTemplateWrapperKey, csrfProtected);
        properties.setUseOAuth(true);
        properties.setOauthTokenUrl(oauthTokenUrl);
        return properties;
    }

    public static MessageSendingAdditionalProperties basic(String restTemplateWrapperKey, boolean csrfProtected) {
        MessageSendingAdditionalProperties properties = new MessageSendingAdditionalProperties();
        properties.setRestTemplateWrapperKey(restTemplateWrapperKey);
        properties.setCsrfProtected(csrfProtected);
        return properties;
    }
}
