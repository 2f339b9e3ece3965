// Stands in for the maker's client library (com.garravan.integration, PI Integration Directory): written from its callers.
package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.exception.DirectoryOperationException;

/**
 * Change lists of the Integration Directory: saved objects wait in an open change list and become
 * active when it is activated; rejecting it discards them.
 */
public interface ChangeListClient {

    /**
     * Opens a change list and returns its id.
     */
    String create(ConnectionProperties connectionProperties);

    void activate(ConnectionProperties connectionProperties, String changeListId) throws DirectoryOperationException;

    void reject(ConnectionProperties connectionProperties, String changeListId) throws DirectoryOperationException;
}
