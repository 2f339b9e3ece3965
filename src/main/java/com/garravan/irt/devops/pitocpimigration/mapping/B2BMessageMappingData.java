/*
 * Tells the iFlow builder where B2B formatting steps go around a converted message mapping, and
 * what message root they produce.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Whether a converted message mapping reads or writes EDI envelope segments, so B2B formatting
 * steps go before or after it, and the message root the formatting before it produces.
 */
@Getter
@Setter
@ToString
public class B2BMessageMappingData implements Serializable {

    private boolean addBeforeMessageMapping;

    private boolean addAfterMessageMapping;

    private String targetMessageElementName;

    private String targetMessageElementNamespace;
}
