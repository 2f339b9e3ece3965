/*
 * Serializable bean. templateParameters hands both names to the migration templates as
 * iflowTechnicalName and iflowDisplayedName, skipping any that is unset.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Names of the iFlow a scenario is converted into; the migration templates get them as
 * parameters.
 */
@Getter
@Setter
@ToString
public class IFlowParameters implements Serializable {

    private String iflowTechnicalName;

    private String iflowDisplayedName;
}
