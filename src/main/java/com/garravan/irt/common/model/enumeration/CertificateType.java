/*
 * Single constant: SAP_PASSPORT is the only certificate use defined.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * What a stored certificate is used for.
 */
public enum CertificateType {
    SAP_PASSPORT
}
