/*
 * Mutable, serializable holder of a change list's id, its name and whether it has been activated.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.pi;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The Integration Directory change list a PI transport writes into, until it is activated.
 */
@Getter
@Setter
@ToString
public class ChangeListHolder implements Serializable {

    private String changeListId;
    private String changeListName;
    private boolean activated;
}
