/*
 * Models an organization by name, with an active flag.
 */
package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class Organization extends AbstractEntity {

    private String name;
    private boolean active;
}
