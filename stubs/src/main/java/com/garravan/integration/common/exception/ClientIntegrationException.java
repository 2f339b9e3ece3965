// Stands in for the maker's client library (com.garravan.integration): a failed call to an SAP system.
package com.garravan.integration.common.exception;

public class ClientIntegrationException extends RuntimeException {

    public ClientIntegrationException(String message) {
        super(message);
    }

    public ClientIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
