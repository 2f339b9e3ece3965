/*
 * Extracts the schema of a PI data type and lists the data types it links to, so they can be
 * extracted as well.
 */
package com.garravan.irt.devops.pitocpimigration.mapping.schema;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ESRObject;

import org.jdom2.Document;

/**
 * The XSD of a PI data type, with the data types it includes as its linked objects.
 */
public class DataTypeSchemaExtractor extends SchemaExtractor {

    public DataTypeSchemaExtractor() {
        super(TrackedObjectType.DATA_TYPE, "//*[local-name()='content']/*[local-name()='schema']");
    }

    @Override
    protected ESRObject readOwningObject(Document document) {
        // The base method reads the key and software component; only the link list is added here.
        ESRObject dataType = super.readOwningObject(document);
        dataType.setLinkedObjects(readLinkedObjects(document, "ifmtypedef", TrackedObjectType.DATA_TYPE));
        return dataType;
    }
}
