/*
 * Names a security content object together with its tracked object type. Lombok @Data makes two
 * references equal when both name and type match.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A security content object (credentials, secure parameter) that an object refers to by name.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SecurityContentReference implements Serializable {

    private String name;
    private TrackedObjectType objectType;
}
