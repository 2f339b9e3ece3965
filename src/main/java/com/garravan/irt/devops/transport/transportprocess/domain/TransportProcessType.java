/*
 * Kinds of transport process, with predicates that group the constants for the code that branches
 * on them.
 */
package com.garravan.irt.devops.transport.transportprocess.domain;

/**
 * What a transport process does with a transport on its next landscape item.
 */
public enum TransportProcessType {
    IMPORT,
    BATCH_IMPORT,
    ROLLBACK,
    BATCH_ROLLBACK,
    TRANSPORT_PROCESS_COMPLETION,
    /**
     * Matches none of the predicates below.
     */
    PI_FILE_OR_CTS_TRANSPORTS_CHECK_IMPORT,
    PI_ID_WS_IMPORT_WITHOUT_CHANGELIST_ACTIVATION,
    PI_ID_WS_BATCH_IMPORT_WITHOUT_CHANGELIST_ACTIVATION,
    PI_ID_WS_IMPORT_CHANGELIST_ACTIVATION;

    public boolean isRollback() {
        return this == ROLLBACK || this == BATCH_ROLLBACK;
    }

    public boolean isBatchImport() {
        // BATCH_ROLLBACK also counts as a batch import, so a batch rollback answers true both here
        // and in isRollback.
        return this == BATCH_IMPORT || this == BATCH_ROLLBACK || this == PI_ID_WS_BATCH_IMPORT_WITHOUT_CHANGELIST_ACTIVATION;
    }

    public boolean isTransportProcessCompletion() {
        // Change list activation of an Integration Directory import counts as a completion
        // process.
        return this == TRANSPORT_PROCESS_COMPLETION || this == PI_ID_WS_IMPORT_CHANGELIST_ACTIVATION;
    }

    public boolean isPiIntegrationDirectoryImportWithoutChangelistActivation() {
        return this == PI_ID_WS_IMPORT_WITHOUT_CHANGELIST_ACTIVATION || this == PI_ID_WS_BATCH_IMPORT_WITHOUT_CHANGELIST_ACTIVATION;
    }

    public boolean isPiIntegrationDirectoryImportChangelistActivation() {
        return this == PI_ID_WS_IMPORT_CHANGELIST_ACTIVATION;
    }
}
