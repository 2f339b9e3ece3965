/*
 * Common serializable view of a transported object, reduced to its name and tracked object type.
 */
package com.garravan.irt.devops.transport.transportprocess.domain;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

/**
 * An object as the transport left it on the target system.
 */
public interface TransportedObject extends Serializable {

    String getName();

    TrackedObjectType getObjectType();
}
