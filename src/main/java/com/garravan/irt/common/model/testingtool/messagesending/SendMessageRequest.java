/*
 * Holds one message send as an entity: its identifiers, target URL, adapter type, request and
 * response payloads, and extra run details kept as JSON text in additionalData. A cached
 * AdditionalData object mirrors that text. getDeserializedAdditionalData parses the text on first
 * use, and setAdditionalData drops the cache. Callers who edit the cached object must then call
 * serializeAdditionalData(), or the text keeps its old content. Both conversions use the
 * jsonMapper that this class inherits.
 */
package com.garravan.irt.common.model.testingtool.messagesending;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString(includeFieldNames = true, callSuper = true, onlyExplicitlyIncluded = true)
public class SendMessageRequest extends AbstractEntity {

    @ToString.Include
    private String integrationObjectId;

    @ToString.Include
    private String organizationId;

    @ToString.Include
    private String collection;

    @ToString.Include
    private String name;

    private String url;

    private SupportedAdapterType adapterType;

    private String requestPayloadId;

    private String responsePayloadId;

    private String additionalData;

    private BlobStoreEntry requestPayload;

    private BlobStoreEntry responsePayload;

    private IntegrationObjectType integrationObjectType;

    private String integrationObjectName;

    private String agentSystemId;

    /**
     * A null value means the text has not been parsed yet, or was replaced since it was last
     * parsed.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    /**
     * The method declares no checked exception, so JSON failures reach the caller wrapped in
     * DataSerializationException.
     */
    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                String.format("Error occurred while serializing additional data %s for SendMessageRequest model.", additionalData),
                ex
            );
        }
    }

    /**
     * Catching IOException also covers Jackson's parse errors, which are wrapped in
     * DataDeserializationException.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return jsonMapper.readValue(serializedAdditionalData, AdditionalData.class);
        } catch (IOException ex) {
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing additional data %s for SendMessageRequest model.", serializedAdditionalData),
                ex
            );
        }
    }

    /**
     * When there is no stored text, the cache gets an empty AdditionalData with every field null
     * instead of null. The raw string stays null.
     */
    public static void deserializeAdditionalData(SendMessageRequest sendMessageRequest) {
        if (sendMessageRequest.additionalData != null) {
            sendMessageRequest.setDeserializedAdditionalData(deserializeAdditionalData(sendMessageRequest.additionalData));
        } else {
            sendMessageRequest.setDeserializedAdditionalData(new AdditionalData());
        }
    }

    public void setAdditionalData(String additionalData) {
        // Without this reset, the getter would return the object parsed from the previous string.
        // A later serializeAdditionalData() would then overwrite the new string with that old
        // data.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Each call after the first returns the same instance, so edits to it last until the string is
     * reset.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    public void serializeAdditionalData() {
        // If nothing was parsed yet, the getter parses the current text first, so the string is
        // rewritten from either its own content or an empty object.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    @Data
    public static class AdditionalData implements Serializable {
        private Map<String, Object> requestHeaders;

        private Map<String, Object> responseHeaders;

        private String executionUrl;

        private String responseStatus;

        private Date responseTimeExecution;

        private RequestBodyContentType requestBodyContentType;

        private String correlationId;

        private String runtimeLocationId;

        private String messageProcessingLogId;
    }

}
