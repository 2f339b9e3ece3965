/*
 * Plain-payload model whose extension comes from the content type and whose base name turns the
 * name's pipes into underscores. The full content type is also kept in the inherited contentType
 * field.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import org.apache.commons.lang3.StringUtils;

/**
 * Partner Directory binary parameter (name "pid|paramId"): the payload is the stored value and
 * contentType its Partner Directory type (xml, xsl, zip, crt, ...; may carry "; encoding=..."),
 * named "/<pid>_<paramId>.<extension>".
 */
public class BinaryParameterModel extends PlainPayloadModel {

    private static final String DEFAULT_EXTENSION = "txt";

    private BinaryParameterModel(String technicalName, String contentType, byte[] payload) {
        // The content type without parameters, e.g. "xml" for "xml; encoding=UTF-8"; "txt" when blank.
        super(
            technicalName,
            payload,
            StringUtils.defaultIfBlank(StringUtils.trim(StringUtils.substringBefore(contentType, ";")), DEFAULT_EXTENSION)
        );
        // The value is stored untrimmed with its parameters, e.g. "xml; encoding=UTF-8", while the
        // extension keeps only "xml".
        this.contentType = contentType;
    }

    public static BinaryParameterModel create(String technicalName, String contentType, byte[] payload) {
        return new BinaryParameterModel(technicalName, contentType, payload);
    }

    @Override
    protected String getPayloadBaseName() {
        // E.g. "p1|key" becomes the base name "p1_key", giving the file "/p1_key.xml" for content
        // type "xml".
        return technicalName.replace('|', '_');
    }
}
