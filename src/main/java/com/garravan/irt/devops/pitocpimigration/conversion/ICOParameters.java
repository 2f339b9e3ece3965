/*
 * Serializable bean with one name. templateParameters hands it to every migration template as
 * icoName and skips it when null.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Identifies the converted integrated configuration in the migration log and the template
 * parameters.
 */
@Getter
@Setter
@ToString
public class ICOParameters implements Serializable {

    private String icoName;
}
