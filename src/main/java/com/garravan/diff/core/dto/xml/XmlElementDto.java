/*
 * Diff tree node wrapping a dom4j element, with a random id, a diff type starting at NONE, a link
 * to its counterpart in the other document, an encoding and attribute DTOs. Child nodes are built
 * lazily and cached on the first getChildren call, while getAlreadyInitializedChildren exposes
 * only what has been built, so tree walkers can avoid creating nodes.
 */
package com.garravan.diff.core.dto.xml;

import com.garravan.diff.core.enumeration.DiffType;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.dom4j.Element;

@Getter
@Setter
@ToString(of = {"id", "currentElement", "diffType"})
public class XmlElementDto {

    private String id = UUID.randomUUID().toString();
    private Element currentElement;
    private XmlElementDto targetXmlElementDto; //for source element it is element from target object or vice versa
    private DiffType diffType = DiffType.NONE;
    private Charset encoding;
    private List<XmlElementDto> children;
    private List<XmlAttributeDto> attributes = new ArrayList<>();

    // Needs currentElement set before the first call. Each child gets this node's encoding, a
    // fresh id and the NONE type, but no counterpart. The list is built once, so later changes to
    // the dom4j element are not reflected in it.
    public List<XmlElementDto> getChildren() {
        if (children == null) {
            children = new ArrayList<>();
            for (Element childElement : currentElement.elements()) {
                XmlElementDto childXmlElementDto = new XmlElementDto();
                childXmlElementDto.setEncoding(getEncoding());
                childXmlElementDto.setCurrentElement(childElement);
                children.add(childXmlElementDto);
            }
        }
        return children;
    }

    /**
     * Returns the children without initializing them, so it may be null
     */
    public List<XmlElementDto> getAlreadyInitializedChildren() {
        return children;
    }

}
