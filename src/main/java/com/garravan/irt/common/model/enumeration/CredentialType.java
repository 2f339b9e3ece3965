/*
 * Single constant: API_PROXY_CLIENT_SECRET is the only credential kind defined.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * Kind of secret a stored credential holds.
 */
public enum CredentialType {
    API_PROXY_CLIENT_SECRET
}
