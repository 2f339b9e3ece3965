/*
 * A serializable value holder for one sender channel. Lombok generates the accessors,
 * equals/hashCode, a builder and both constructors, so the fields can be filled through the
 * builder or one at a time.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A sender channel of an iFlow: the sender participant name, the adapter component type (HTTPS,
 * ProcessDirect, ...) and its address.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SenderMetadata implements Serializable {

    private String name;
    private String componentType;
    private String url;
    private String iFlowTechnicalName;
    /**
     * Both flags are primitives, so they are false whenever the builder or the no-args constructor
     * leaves them unset.
     */
    private boolean csrfProtected;
    private boolean clientCertificateAuthType;
}
