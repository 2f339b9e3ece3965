package com.garravan.irt.pro.adaptermessagemonitor;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;

import lombok.RequiredArgsConstructor;

/**
 * Client of the adapter message monitoring service of a PI system: message lists, messages by id
 * with their successors, logged message versions and admin actions (cancel, fail EOIO).
 * When the correlation id lookup is disabled, successors are not searched by correlation id.
 */
@RequiredArgsConstructor
public class AdapterMessageMonitorClient {

    private final BasicAuthWebServiceTemplateFactory templateFactory;
    private final HttpClientsFactory httpClientsFactory;
    private final boolean disableCorrelationIdLookup;
}
