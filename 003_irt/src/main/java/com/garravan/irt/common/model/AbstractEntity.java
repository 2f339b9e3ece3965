package com.garravan.irt.common.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A stored object, identified by its id.
 */
@Getter
@Setter
@ToString
public abstract class AbstractEntity implements Serializable {

    private String id;
}
