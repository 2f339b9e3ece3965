/*
 * Key for looking up migration templates. Equality and hash code use both fields, so equal
 * direction and adapter type find the same entry. The fields have setters, so a key must not
 * change while it is stored in a map.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.xslt;

import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.irt.common.model.enumeration.AdapterType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Which migration template converts a channel: the channel's direction and adapter type.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class XsltKey implements Serializable {

    private CommunicationChannelDirection direction;

    private AdapterType adapterType;
}
