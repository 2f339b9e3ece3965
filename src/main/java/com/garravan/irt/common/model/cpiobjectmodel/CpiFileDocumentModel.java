/*
 * Plain-payload model whose extension is taken from the uploaded file's name and whose payload
 * file carries that name instead of one built from technicalName.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * File document of a package: the payload is the uploaded file as it is, named by its file name.
 */
public class CpiFileDocumentModel extends PlainPayloadModel {

    private static final String DEFAULT_EXTENSION = "txt";

    /**
     * May be null or blank; then both the extension and the file name fall back to the technical
     * name with "txt".
     */
    private final String fileName;

    private CpiFileDocumentModel(String technicalName, byte[] payload, String fileName) {
        // The file name's extension, e.g. "pdf" for "spec.pdf"; "txt" when it has none.
        super(technicalName, payload, StringUtils.defaultIfBlank(FilenameUtils.getExtension(fileName), DEFAULT_EXTENSION));
        this.fileName = fileName;
    }

    public static CpiFileDocumentModel create(String technicalName, byte[] payload, String fileName) {
        return new CpiFileDocumentModel(technicalName, payload, fileName);
    }

    /**
     * The file under its own name, or "<technicalName>.txt" when the name is unknown.
     */
    @Override
    protected String getPayloadFileName() {
        // With fileName "spec.pdf" the file is "spec.pdf", which getModelXml prefixes with "/";
        // with a blank name and technical name "doc1" it is "doc1.txt".
        return StringUtils.isNotBlank(fileName) ? fileName : super.getPayloadFileName();
    }
}
