/*
 * Holds one tracked object's source-side and target-side names and sender metadata URLs for a
 * custom mapping, shaped for JSON. Each target value is hidden from Jackson under its own name and
 * exposed instead through an old/new accessor pair that reads the same field.
 */
package com.garravan.irt.devops.integrationsuitemigration.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Stores together the source and target data of a tracked object for a custom mapping.
 */
@Getter
@Setter
@ToString
public class CustomMappingData {

    private TrackedObjectType objectType;

    private String sourceTechnicalName;
    /**
     * Jackson drops the whole targetTechnicalName property, so the value reaches JSON only as
     * oldTargetTechnicalName and newTargetTechnicalName and cannot be set from a request body.
     */
    @JsonIgnore
    private String targetTechnicalName;

    private String sourceDisplayedName;
    @JsonIgnore
    private String targetDisplayedName;

    private List<UrlObject> senderMetadataUrls;

    /**
     * Replaces the Lombok getter so callers and serialization get an empty, mutable list instead
     * of null, and the first call stores that list in the field.
     */
    public List<UrlObject> getSenderMetadataUrls() {
        if (senderMetadataUrls == null) {
            senderMetadataUrls = new ArrayList<>();
        }
        return senderMetadataUrls;
    }

    public String getOldTargetTechnicalName() {
        return targetTechnicalName;
    }

    public String getNewTargetTechnicalName() {
        return targetTechnicalName;
    }

    public String getOldTargetDisplayedName() {
        return targetDisplayedName;
    }

    public String getNewTargetDisplayedName() {
        return targetDisplayedName;
    }

    @Getter
    @Setter
    @ToString
    public static class UrlObject {
        private String sourceUrl;
        /**
         * Same pattern as the outer class: the URL is exposed only through the old/new getters
         * below, and both return this field.
         */
        @JsonIgnore
        private String targetUrl;

        public String getOldTargetUrl() {
            return targetUrl;
        }

        public String getNewTargetUrl() {
            return targetUrl;
        }
    }
}
