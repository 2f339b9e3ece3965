/*
 * Points the base extractor at the first schema element found anywhere under an imported IDoc's
 * content.
 */
package com.garravan.irt.devops.pitocpimigration.mapping.schema;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

/**
 * The XSD of an imported PI IDoc.
 */
public class IDocSchemaExtractor extends SchemaExtractor {

    public IDocSchemaExtractor() {
        // The descendant axis matches a schema at any depth under content, unlike the fixed path
        // the data type extractor uses.
        super(TrackedObjectType.IDOC, "//*[local-name()='content']//*[local-name()='schema']");
    }
}
