// Stands in for the maker's client library (com.garravan.integration, PI Integration Directory): written from its callers.
package com.garravan.integration.directory.impl;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.integration.standin.DirectorySystemState;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

/**
 * Works on the in-memory directory of the system (DirectorySystemState); the SOAP extractors and
 * template factory of the real client are not needed for that.
 */
public class ChangeListClientImpl implements ChangeListClient {

    public ChangeListClientImpl(
        SpringWebServiceExtractor extractor1,
        SpringWebServiceExtractor extractor2,
        SpringWebServiceExtractor extractor3,
        SpringWebServiceExtractor extractor4,
        SpringWebServiceExtractor extractor5,
        BasicAuthWebServiceTemplateFactory templateFactory
    ) {
    }

    @Override
    public String create(ConnectionProperties connectionProperties) {
        return DirectorySystemState.of(connectionProperties).createChangeList();
    }

    @Override
    public void activate(ConnectionProperties connectionProperties, String changeListId) throws DirectoryOperationException {
        DirectorySystemState.of(connectionProperties).activateChangeList(changeListId);
    }

    @Override
    public void reject(ConnectionProperties connectionProperties, String changeListId) throws DirectoryOperationException {
        DirectorySystemState.of(connectionProperties).rejectChangeList(changeListId);
    }
}
