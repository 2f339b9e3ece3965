/*
 * Extracts the schema of an RFC message, naming it by the object id the message mapping links it
 * with.
 */
package com.garravan.irt.devops.pitocpimigration.mapping.schema;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ESRObject;

import org.jdom2.Document;

/**
 * The XSD of an RFC message of an imported PI RFC. The message has no repository key of its own
 * (it belongs to its RFC), so it takes the object id that the message mapping links it with.
 */
public class RfcMessageSchemaExtractor extends SchemaExtractor {

    private final String rfcMessageOid;

    /**
     * The id comes from the caller, since the payload's own key belongs to the RFC.
     */
    public RfcMessageSchemaExtractor(String rfcMessageOid) {
        super(TrackedObjectType.RFC_MESSAGE, "//*[local-name()='content']//*[local-name()='schema']");
        this.rfcMessageOid = rfcMessageOid;
    }

    @Override
    protected ESRObject readOwningObject(Document document) {
        ESRObject rfcMessage = super.readOwningObject(document);
        // Overwrites the oid read from the payload key, so the shared-artifact match and later
        // lookups use the mapping's id.
        rfcMessage.setObjectId(rfcMessageOid);
        return rfcMessage;
    }
}
