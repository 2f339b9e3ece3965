// Stands in for the maker's client library (com.garravan.integration, cloud TPM): works on the in-memory TPM stand-in of the system.
package com.garravan.integration.tpm.client;

import com.garravan.integration.common.factory.HttpClientsFactory;

/**
 * Orphaned interchanges of the TPM; the program only creates this client.
 */
public class OrphanedInterchangesClient {

    /**
     * The stand-in reaches the system's in-memory state through the request context, so the factory
     * of HTTP clients is not used.
     */
    public OrphanedInterchangesClient(HttpClientsFactory httpClientsFactory) {
    }
}
