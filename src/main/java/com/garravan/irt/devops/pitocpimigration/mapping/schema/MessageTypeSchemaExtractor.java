/*
 * Extracts a PI message type, which carries no schema: its payload is the namespace of its
 * messages. The overridden extract reads the key, applies the name the scenario knows it under,
 * adds the linked data type, and takes the namespace from the ifmmessage element. It doesn't read
 * a schema or consult the shared artifact registry. withMessageTypeName and withMigrationLogData
 * are optional and must be called before extract.
 */
package com.garravan.irt.devops.pitocpimigration.mapping.schema;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ESRObject;
import com.garravan.irt.devops.pitocpimigration.utils.XmlJdom2Utils;

import java.nio.charset.StandardCharsets;

import org.jdom2.Document;

/**
 * A PI message type has no schema of its own: it names its data type (its linked object) and the
 * XML namespace of its messages (content/ifmmessage/@xmlns, else its own namespace), which is what
 * it yields as its payload.
 */
public class MessageTypeSchemaExtractor extends SchemaExtractor {

    private String messageTypeName;
    /**
     * Null is accepted, and warnings are then only written to the application log, as
     * MigrationLogger allows.
     */
    private MigrationLogData migrationLogData;

    public MessageTypeSchemaExtractor() {
        // No schema XPath is given, because the overridden extract never uses one.
        super(TrackedObjectType.MESSAGE_TYPE, null);
    }

    /**
     * The name the message type is known under in the scenario; it names the extracted object.
     */
    public MessageTypeSchemaExtractor withMessageTypeName(String messageTypeName) {
        this.messageTypeName = messageTypeName;
        return this;
    }

    public MessageTypeSchemaExtractor withMigrationLogData(MigrationLogData migrationLogData) {
        this.migrationLogData = migrationLogData;
        return this;
    }

    @Override
    public ExtractedSchema extract(byte[] payload) {
        Document document = parse(payload);
        ESRObject messageType = readOwningObject(document);
        // Example: a payload keyed "MT_Order" used in the scenario as "MT_OrderIn" logs a warning
        // and is renamed to "MT_OrderIn", so later lookups by the scenario name find it.
        if (messageTypeName != null && !messageTypeName.equals(messageType.getName())) {
            MigrationLogger.addMessage(migrationLogData, MigrationLogType.WARNING, MigrationLogStage.MAPPING_CONVERSION,
                String.format("Message type %s is used under the name %s", messageType.getName(), messageTypeName), messageTypeName);
            messageType.setName(messageTypeName);
        }
        // The data type link is the one a caller follows next to get the actual schema, through
        // DataTypeSchemaExtractor.
        messageType.setLinkedObjects(readLinkedObjects(document, "ifmtypedef", TrackedObjectType.DATA_TYPE));
        // Sets the payload namespace only when an ifmmessage element exists; if it lacks the xmlns
        // attribute, the mapped value is null and nothing is set.
        XmlJdom2Utils.getSingleElementByXPath(document, "//*[local-name()='content']/*[local-name()='ifmmessage']")
            .map(element -> element.getAttributeValue("xmlns"))
            .ifPresent(messageType::setXmlPayloadNs);
        // The returned bytes are the UTF-8 text of a namespace, not an XSD, so callers must not
        // treat this payload as a schema file.
        return new ExtractedSchema(messageType, messageType.getXmlPayloadNsOrNamespace().getBytes(StandardCharsets.UTF_8));
    }
}
