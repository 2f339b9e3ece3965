// Stands in for the maker's client library (com.garravan.integration, PI Integration Directory): written from its callers.
package com.garravan.integration.directory;

/**
 * Integration flows deployed to the PI system.
 */
public interface IntegrationFlowClient {
}
