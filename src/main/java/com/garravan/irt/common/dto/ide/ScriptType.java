/*
 * The two kinds of script a request can carry: Groovy or XSLT.
 */
package com.garravan.irt.common.dto.ide;

public enum ScriptType {
    GROOVY,
    XSLT
}
