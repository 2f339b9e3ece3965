/*
 * Describes a repository object with its names, software component and linked objects,
 * serializable, and equal to another only by object id.
 */
package com.garravan.irt.devops.pitocpimigration.model.mapping;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An object of the PI Enterprise Services Repository (message type, data type, function library,
 * ...) identified by its object id, with the objects it links to.
 */
@Getter
@Setter
@ToString(exclude = "linkedObjects")
@EqualsAndHashCode(of = "objectId")
@NoArgsConstructor
public class ESRObject implements Serializable {

    /**
     * The sole key of equals and hashCode: objects with the same id but different names are equal,
     * and a null id equals another null id.
     */
    private String objectId;

    private TrackedObjectType objectType;

    private String name;

    private String namespace;

    private String swcId;

    private String swcName;

    /**
     * Starts as an empty list, never null unless set; it is left out of toString, which prints
     * only this object's own fields.
     */
    private List<ESRObject> linkedObjects = new ArrayList<>();

    /**
     * The XML namespace of the messages of a message type, when it has one of its own.
     */
    private String xmlPayloadNs;

    /**
     * "name|namespace", the form PI objects are tracked under.
     */
    public String getFullName() {
        // Name "Order" and namespace "urn:a" give "Order|urn:a"; a null part prints as "null".
        return String.format("%s|%s", name, namespace);
    }

    public String getXmlPayloadNsOrNamespace() {
        // Only null falls back to the namespace; an empty xmlPayloadNs is returned as it is.
        return xmlPayloadNs != null ? xmlPayloadNs : namespace;
    }
}
