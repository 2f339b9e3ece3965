/*
 * Points the base extractor at the schema held inside a PI external definition's extdef XML
 * content.
 */
package com.garravan.irt.devops.pitocpimigration.mapping.schema;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

/**
 * The XSD or WSDL of a PI external definition, at the path its category gives.
 */
public class ExternalDefinitionSchemaExtractor extends SchemaExtractor {

    public ExternalDefinitionSchemaExtractor() {
        super(TrackedObjectType.EXTERNAL_DEFINITION, "//*[local-name()='content']/*[local-name()='extdef']/*[local-name()='xml']/*[local-name()='schema']");
    }
}
