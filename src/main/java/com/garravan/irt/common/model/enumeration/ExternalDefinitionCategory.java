/*
 * Three document formats: WSDL, XSD or DTD definitions.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * Kind of document a PI external definition holds.
 */
public enum ExternalDefinitionCategory {
    WSDL,
    XSD,
    DTD
}
