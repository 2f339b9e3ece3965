/*
 * A plain value holder whose Lombok equals and hashCode use both id and name, so two infos are
 * equal only when both match; the protected fields are open to subclasses.
 */
package com.garravan.irt.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Id and name of an object, the common part of the short infos.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class GeneralShortInfo implements Serializable {

    protected String id;
    protected String name;
}
