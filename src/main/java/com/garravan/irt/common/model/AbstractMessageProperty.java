/*
 * An abstract serializable contract with no state: subclasses supply the name, the value and the
 * qualified name that messages compare by.
 */
package com.garravan.irt.common.model;

import java.io.Serializable;

/**
 * A property travelling with a message: a PI dynamic configuration entry (DynamicProperty) or a
 * CPI trace header/property (RunStepProperty). Messages compare them by qualified name.
 */
public abstract class AbstractMessageProperty implements Serializable {

    public abstract String getName();

    public abstract String getValue();

    public abstract String getQualifiedName();
}
