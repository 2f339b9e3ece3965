/*
 * A single token kind, tied to an organization identifier and an object identifier.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * What a temporary (download) token grants access to.
 */
public enum TemporaryTokenType {
    ORGANIZATION_ID_AND_OBJECT_ID_TOKEN
}
