/*
 * Carries one line of a compared document along with its diff classification, indentation, element
 * name and optional XML attribute results. The static create overloads are the only way to build
 * one. Each fills a subset of fields and routes to a private constructor, which makes a random
 * UUID whenever no id is passed. The line number is never set here: DiffReport numbers lines after
 * construction, and it also rewrites diffType when a JSON element is ignored. Equality and hashing
 * look only at text and diff type, so lines with different ids or positions can compare equal.
 */
package com.garravan.diff.core.dto;

import com.garravan.diff.core.dto.xml.XmlAttributeDto;
import com.garravan.diff.core.enumeration.DiffType;
import com.garravan.diff.core.enumeration.FileType;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Getter
@Setter
public class DiffLine implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Unique per instance unless a caller supplies one; otherwise it is a random UUID string.
     */
    private String id;

    private String refId;

    private String sourceLine;

    private DiffType diffType;

    private FileType fileType;

    private String elementName;

    private String uniqueFilePath;

    private String additionalInfo;

    /**
     * Nesting depth; DiffReport's JSON grouping compares it with the first line of a group, where
     * a larger value means deeper.
     */
    private int indent = 0;

    /**
     * One-based position that DiffReport assigns for structured file types; otherwise it keeps
     * whatever a setter gave it, 0 by default.
     */
    private int number;

    private String separator;

    /**
     * Per-attribute results; DiffReport treats an XML line as changed when any entry has an
     * attribute-level diff type, even if the line's own type does not.
     */
    private List<XmlAttributeDto> xmlAttributeDtos;

    /**
     * Bare line with only a file type and a fresh random id; every other field is left for
     * setters.
     */
    public static DiffLine create(FileType fileType) {
        DiffLine diffLine = new DiffLine();
        diffLine.setFileType(fileType);
        return diffLine;
    }

    /**
     * Keeps the caller's id and leaves uniqueFilePath null.
     */
    public static DiffLine create(String id, String refId, String sourceLine, DiffType diffType, FileType fileType, String elementName, String additionalInfo, int indent, String separator) {
        return new DiffLine(id, refId, sourceLine, diffType, fileType, indent, elementName, null, additionalInfo, separator);
    }

    public static DiffLine create(String id, String refId, String sourceLine, DiffType diffType, FileType fileType, String elementName, String additionalInfo, int indent, String separator, List<XmlAttributeDto> xmlAttributeDtos) {
        return new DiffLine(id, refId, sourceLine, diffType, fileType, indent, elementName, null, additionalInfo, separator, xmlAttributeDtos);
    }

    /**
     * Eight-argument form in which the fifth and sixth strings become elementName and
     * additionalInfo, and the last string becomes separator.
     */
    public static DiffLine create(String refId, String sourceLine, DiffType diffType, FileType fileType, String elementName, String additionalInfo, int indent, String separator) {
        return new DiffLine(refId, sourceLine, diffType, fileType, indent, elementName, null, additionalInfo, separator);
    }

    public static DiffLine create(String refId, String sourceLine, DiffType diffType, FileType fileType, String elementName, int indent) {
        return new DiffLine(refId, sourceLine, diffType, fileType, indent, elementName, null, null, null);
    }

    public static DiffLine create(String id, String refId, String sourceLine, DiffType diffType, FileType fileType, String elementName, String uniqueFilePath, int indent) {
        return new DiffLine(id, refId, sourceLine, diffType, fileType, indent, elementName, uniqueFilePath, null, null);
    }

    public static DiffLine create(String id, String refId, String sourceLine, DiffType diffType, FileType fileType, String elementName, String uniqueFilePath, int indent, List<XmlAttributeDto> xmlAttributeDtos) {
        return new DiffLine(id, refId, sourceLine, diffType, fileType, indent, elementName, uniqueFilePath, null, null, xmlAttributeDtos);
    }

    /**
     * Seven-argument form whose sixth string goes to uniqueFilePath rather than additionalInfo.
     */
    public static DiffLine create(String refId, String sourceLine, DiffType diffType, FileType fileType, String elementName, String uniqueFilePath, int indent) {
        return new DiffLine(refId, sourceLine, diffType, fileType, indent, elementName, uniqueFilePath, null, null);
    }

    /**
     * This overload and the next two copy sourceLine into elementName and leave uniqueFilePath and
     * additionalInfo null.
     */
    public static DiffLine create(String refId, String sourceLine, DiffType diffType, FileType fileType, String separator) {
        return new DiffLine(refId, sourceLine, diffType, fileType, 0, sourceLine, null, null, separator);
    }

    public static DiffLine create(String refId, String sourceLine, DiffType diffType, FileType fileType) {
        return new DiffLine(refId, sourceLine, diffType, fileType, 0, sourceLine, null, null, null);
    }

    public static DiffLine create(String refId, String sourceLine, DiffType diffType, FileType fileType, int indent) {
        return new DiffLine(refId, sourceLine, diffType, fileType, indent, sourceLine, null, null, null);
    }

    private DiffLine() {
        this.id = UUID.randomUUID().toString();
    }

    private DiffLine(String refId, String sourceLine, DiffType diffType, FileType fileType, int indent, String elementName, String uniqueFilePath, String additionalInfo, String separator) {
        this(UUID.randomUUID().toString(), refId, sourceLine, diffType, fileType, indent, elementName, uniqueFilePath, additionalInfo, separator);
    }

    /**
     * Both full constructors take indent before elementName, the reverse of the create signatures,
     * so arguments must be reordered when adding an overload.
     */
    private DiffLine(String id, String refId, String sourceLine, DiffType diffType, FileType fileType, int indent, String elementName, String uniqueFilePath, String additionalInfo, String separator) {
        this.id = id;
        this.refId = refId;
        this.sourceLine = sourceLine;
        this.diffType = diffType;
        this.fileType = fileType;
        this.elementName = elementName;
        this.uniqueFilePath = uniqueFilePath;
        this.additionalInfo = additionalInfo;
        this.indent = indent;
        this.separator = separator;
    }

    /**
     * Same assignments plus the attribute list, whose reference is stored as passed.
     */
    private DiffLine(String id, String refId, String sourceLine, DiffType diffType, FileType fileType, int indent, String elementName, String uniqueFilePath, String additionalInfo, String separator, List<XmlAttributeDto> xmlAttributeDtos) {
        this.id = id;
        this.refId = refId;
        this.sourceLine = sourceLine;
        this.diffType = diffType;
        this.fileType = fileType;
        this.elementName = elementName;
        this.uniqueFilePath = uniqueFilePath;
        this.additionalInfo = additionalInfo;
        this.indent = indent;
        this.separator = separator;
        this.xmlAttributeDtos = xmlAttributeDtos;
    }

    // Only the source line and diff type take part in equality
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            DiffLine diffLine = (DiffLine) o;
            return new EqualsBuilder().append(sourceLine, diffLine.sourceLine).append(diffType, diffLine.diffType).isEquals();
        }
        return false;
    }

    /**
     * Built from the same two fields as equals, which keeps the hash contract; differing ids do
     * not change the hash.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(sourceLine).append(diffType).toHashCode();
    }
}
