/*
 * Pairs the schema bytes that an extractor produced with the repository object they came from.
 */
package com.garravan.irt.devops.pitocpimigration.mapping.schema;

import com.garravan.irt.devops.pitocpimigration.model.mapping.ESRObject;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The schema (or WSDL) taken out of a PI object, with that object.
 */
@Getter
@AllArgsConstructor
public class ExtractedSchema {

    private final ESRObject owningObject;

    /**
     * May be the shared tenant schema rather than the one in the PI object, when a registry
     * matched one.
     */
    private final byte[] schemaPayload;
}
