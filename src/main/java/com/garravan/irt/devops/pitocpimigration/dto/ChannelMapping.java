/*
 * Value object holding four strings. Two entries are equal only when name, direction, adapter type
 * and template name all match.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A PI channel of the migrated scenario and the migration template its adapter is converted by.
 */
@Getter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class ChannelMapping {

    private String channelName;

    private String direction;

    private String adapterType;

    private String migrationTemplateName;
}
