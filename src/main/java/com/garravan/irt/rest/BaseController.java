/*
 * Gives REST controllers a role check and a way to mask a payload and its message properties
 * before they are returned. encodePayload changes the passed entry and properties in place. It
 * decompresses the entry, takes the file type from the entry's additional data or by sniffing the
 * bytes, and picks the XML, JSON or plain-value encoder accordingly.
 */
package com.garravan.irt.rest;

import com.garravan.commons.DocumentHelper;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.AbstractMessageProperty;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.DynamicProperty;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.util.encoding.PayloadEncoder;
import com.garravan.irt.framework.util.AuthorizationUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Base of the controllers that check the caller's roles and hand out confidential payloads only
 * encoded.
 */
public abstract class BaseController {

    protected boolean isAuthorityGranted(String authority) {
        return AuthorizationUtils.isAuthorityGranted(authority);
    }

    /**
     * Replaces the (decompressed) payload of the entry by its encoded form: the values of XML and
     * JSON documents are encoded and their structure kept, any other payload is encoded as one
     * value. The values of the given message properties are encoded as well. A payload of the
     * entry's type that can't be read fails.
     */
    protected void encodePayload(BlobStoreEntry payloadEntry, List<? extends AbstractMessageProperty> messageProperties) throws IOException {
        // Decompressing first means the type check and the encoders see the plain bytes.
        payloadEntry.decompress();
        byte[] payload = payloadEntry.getPayload();
        // With no payload, the entry's encoding is left as it was and only the properties are
        // handled.
        if (payload != null) {
            FileType fileType = payloadEntry.getDeserializedAdditionalData().getFileType() != null
                ? payloadEntry.getDeserializedAdditionalData().getFileType()
                : DocumentHelper.identifyFileType(payload);
            if (fileType == FileType.XML) {
                payloadEntry.setPayload(PayloadEncoder.encodeXml(payload));
            } else if (fileType == FileType.JSON) {
                payloadEntry.setPayload(PayloadEncoder.encodeJson(payload));
            } else {
                // Any other type is read as UTF-8 text, whatever the entry's previous encoding,
                // and written back as UTF-8 bytes.
                payloadEntry.setPayload(PayloadEncoder.encodeValue(new String(payload, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            }
            // This is recorded for every encoded payload, including the XML and JSON results.
            payloadEntry.setEncoding(StandardCharsets.UTF_8.name());
        }
        if (messageProperties != null) {
            for (AbstractMessageProperty messageProperty : messageProperties) {
                // Only dynamic and run step properties have their values encoded; other property
                // kinds are left unchanged.
                if (messageProperty instanceof DynamicProperty dynamicProperty) {
                    dynamicProperty.setValue(PayloadEncoder.encodeValue(dynamicProperty.getValue()));
                } else if (messageProperty instanceof RunStepProperty runStepProperty) {
                    runStepProperty.setValue(PayloadEncoder.encodeValue(runStepProperty.getValue()));
                }
            }
        }
    }
}
