// Stands in for the maker's client library (com.garravan.integration, PI Integration Directory): written from its callers.
package com.garravan.integration.directory;

/**
 * Sender agreements of the Integration Directory.
 */
public interface SenderAgreementClient {
}
