/*
 * Plain serializable name-and-type pair, with constructors for both empty and full creation.
 */
package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An object that the transported object refers to.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class RelatedObjectInfo implements Serializable {

    private String name;
    private TrackedObjectType objectType;
}
