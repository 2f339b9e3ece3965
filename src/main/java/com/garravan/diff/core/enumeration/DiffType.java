/*
 * Diff states for compared items; the XML_ATTRIBUTE_ values mark attribute-level outcomes.
 */
package com.garravan.diff.core.enumeration;

public enum DiffType {

    CREATED,
    CHANGED,
    DELETED,
    IGNORED,
    NONE,
    XML_ATTRIBUTE_CHANGED,
    XML_ATTRIBUTE_CREATED,
    XML_ATTRIBUTE_DELETED,
    XML_ATTRIBUTE_NONE,
    XML_ATTRIBUTE_IGNORED

}
