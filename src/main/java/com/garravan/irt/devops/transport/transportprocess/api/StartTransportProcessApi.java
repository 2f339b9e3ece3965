/*
 * Entry point for starting the import of a transport; the returned response holds only the id
 * under which the process was registered.
 */
package com.garravan.irt.devops.transport.transportprocess.api;

import com.garravan.irt.devops.transport.transportprocess.api.dto.ImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.StartTransportProcessResponse;

/**
 * Starts transport processes in the background; their progress is read from TransportProcessManager.
 */
public interface StartTransportProcessApi {

    StartTransportProcessResponse importTransport(ImportRequest request);
}
