/*
 * Both list fields start empty and mutable, but a setter or deserializer can still set them to
 * null. The two hand-written getters replace the ones Lombok would generate and swap null for a
 * new ArrayList, so callers can add to the lists without null checks. stepNum and
 * muteSimilarNotificationsPeriod are primitives that default to 0.
 */
package com.garravan.irt.common.dto.request;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A new alert rule; new email integrations are created with it and linked together with the
 * existing integrations named by id. Both lists default to empty, mutable lists.
 */
@Getter
@Setter
@ToString
public class CreateRuleRequest {

    private String consumerId;
    private int stepNum;
    private String xpath;
    private String subject;
    private String message;
    private String testXml;
    private int muteSimilarNotificationsPeriod;
    private List<String> externalIntegrationIds = new ArrayList<>();
    private List<CreateOrUpdateExternalIntegrationRequest> newEmailExternalIntegrations = new ArrayList<>();

    /**
     * Mutable even when the client sent none, so created integration ids can be added.
     */
    public List<String> getExternalIntegrationIds() {
        if (externalIntegrationIds == null) {
            externalIntegrationIds = new ArrayList<>();
        }
        return externalIntegrationIds;
    }

    /**
     * Applies the same null repair as the other list: a null set through the setter is replaced on
     * the next get, so this getter never returns null.
     */
    public List<CreateOrUpdateExternalIntegrationRequest> getNewEmailExternalIntegrations() {
        if (newEmailExternalIntegrations == null) {
            newEmailExternalIntegrations = new ArrayList<>();
        }
        return newEmailExternalIntegrations;
    }
}
