/*
 * Immutable TransportedObject for Cloud Integration; the transport service builds it from the
 * object's target name and the source object's type once the object exists on the target.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.cpi;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportedObject;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A Cloud Integration (or Cloud TPM) object on the target tenant, by its name there.
 */
@Getter
@AllArgsConstructor
@ToString
public class TransportedCpiObject implements TransportedObject {

    private final String name;
    private final TrackedObjectType objectType;
}
