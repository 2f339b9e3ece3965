// Stands in for the maker's client library (com.garravan.integration, PI Integration Directory): written from its callers.
package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.exception.DirectoryOperationException;

import java.util.List;

/**
 * Communication channels of the Integration Directory.
 */
public interface CommunicationChannelClient {

    /**
     * Reads the active communication channels with the given ids; unknown ids are left out.
     */
    List<CommunicationChannel> read(ConnectionProperties connectionProperties, List<CommunicationChannelID> communicationChannelIds)
        throws DirectoryOperationException;

    /**
     * Creates or replaces the channels (by id) in the given open change list.
     */
    void saveOrUpdate(ConnectionProperties connectionProperties, List<CommunicationChannel> communicationChannels, String changeListId)
        throws DirectoryOperationException;
}
