/*
 * Plain holder of one dynamic configuration entry, with Lombok accessors and constructors; nothing
 * checks the three strings, so any of them may be null.
 */
package com.garravan.irt.pro.integration.util;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One entry of a PI message's dynamic configuration: name, namespace and value.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class DynamicConfigurationItem {

    private String name;
    private String namespace;
    private String value;
}
