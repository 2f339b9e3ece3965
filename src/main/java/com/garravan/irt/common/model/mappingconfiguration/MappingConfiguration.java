package com.garravan.irt.common.model.mappingconfiguration;

import com.garravan.irt.common.model.AbstractEntity;

import lombok.ToString;

/**
 * Mapping configuration attached to a testing template (referenced by id only).
 */
@ToString(callSuper = true)
public class MappingConfiguration extends AbstractEntity {
}
