/*
 * Serializable option holder. The no-argument constructor keeps SINGLE_PROCESS, while the setter
 * or the all-arguments constructor can set any value.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * How a PI scenario is migrated; a single integration process unless another profile is chosen.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MigrationOptions implements Serializable {

    private ProfileType profileType = ProfileType.SINGLE_PROCESS;
}
