/*
 * Persistent scenario name tied to its release through releaseId; everything else is inherited
 * from AbstractEntity.
 */
package com.garravan.irt.common.model.release;

import com.garravan.irt.common.model.AbstractEntity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An integration scenario planned for a release.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ReleaseIntegrationScenario extends AbstractEntity {

    private String releaseId;
    private String name;
}
