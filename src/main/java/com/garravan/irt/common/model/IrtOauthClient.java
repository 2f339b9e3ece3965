/*
 * Represents an organization's OAuth client, whose extra settings live both as a JSON string and
 * as a lazily parsed AdditionalData object. The string is the stored form:
 * getDeserializedAdditionalData parses and caches it, setAdditionalData clears that cache, and
 * serializeAdditionalData writes the object back. toAuthorizedUser turns a client into a technical
 * user named after it.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString(callSuper = true)
@Getter
@Setter
public class IrtOauthClient extends AbstractEntity {

    private String clientName;
    private String clientId;
    private String organizationId;
    private Date creationDate;
    private String createdBy;

    /**
     * JSON text of AdditionalData; a null value parses to an empty AdditionalData with no scope.
     */
    private String additionalData;
    @JsonIgnore
    private IrtOauthClient.AdditionalData deserializedAdditionalData;

    /**
     * Parses on the first call and caches the result; changes to the returned object reach
     * additionalData only after serializeAdditionalData().
     */
    public IrtOauthClient.AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            IrtOauthClient.deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    /**
     * Jackson failures are rethrown as the unchecked DataSerializationException, with the data in
     * the message.
     */
    public static String serializeAdditionalData(IrtOauthClient.AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                String.format("Error occurred while serializing additional data %s for IrtOauthClient model.", additionalData),
                ex);
        }
    }

    public static IrtOauthClient.AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, IrtOauthClient.AdditionalData.class)
                : new IrtOauthClient.AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing additional data %s for IrtOauthClient model.", serializedAdditionalData),
                ex
            );
        }
    }

    public static void deserializeAdditionalData(IrtOauthClient irtOauthClient) {
        irtOauthClient.setDeserializedAdditionalData(IrtOauthClient.deserializeAdditionalData(irtOauthClient.additionalData));
    }

    /**
     * A null client gives null. The client name becomes the technical id and, with a suffix, the
     * display name: name "ci" gives "ci technical user".
     */
    public static AuthorizedUser toAuthorizedUser(IrtOauthClient irtOauthClient) {
        if (irtOauthClient == null) {
            return null;
        }
        TechnicalUser technicalUser = new TechnicalUser();
        technicalUser.setOrganizationId(irtOauthClient.getOrganizationId());
        technicalUser.setName(String.format("%s technical user", irtOauthClient.getClientName()));
        technicalUser.setTechnicalId(irtOauthClient.getClientName());
        return technicalUser;
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache makes the next read parse the new string instead of returning the old
        // object.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        this.additionalData = IrtOauthClient.serializeAdditionalData(this.getDeserializedAdditionalData());
    }

    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    public static class AdditionalData implements Serializable {

        private String scope;
    }
}
