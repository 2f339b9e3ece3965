/*
 * Wraps the request that started a renaming and exposes it read-only, since there is no setter.
 */
package com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * One renaming of an iFlow resource, started by its request.
 */
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class RenameIFlowResourceProcess implements Serializable {

    /**
     * Set only through the all-arguments constructor.
     */
    private StartRenameIFlowResourceProcessRequest startRenameIFlowResourceProcessRequest;
}
