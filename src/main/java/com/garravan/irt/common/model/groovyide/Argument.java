/*
 * Serializable name-value pair for one Groovy parameter; Lombok equality compares both fields, so
 * equal names with different values are different arguments.
 */
package com.garravan.irt.common.model.groovyide;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Value passed to one parameter of a Groovy function in a script test case.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class Argument implements Serializable {

    private String name;
    private String value;
}
