/*
 * Immutable pair created with ChannelData.of. The payload is the source XML the migration template
 * transforms, and toString leaves those bytes out.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.integration.directory.dto.CommunicationChannel;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A PI communication channel with its XML form, the input of the channel's migration template.
 */
@Getter
@ToString(exclude = "payload")
@AllArgsConstructor(staticName = "of")
public class ChannelData {

    private final CommunicationChannel communicationChannel;

    private final byte[] payload;
}
