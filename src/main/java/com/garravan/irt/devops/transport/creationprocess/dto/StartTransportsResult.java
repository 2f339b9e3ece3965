/*
 * Progress of one background transport creation run, updated in place by the creating service
 * while callers poll it.
 */
package com.garravan.irt.devops.transport.creationprocess.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Result of a background process that creates transports.
 */
@Getter
@Setter
@ToString
public class StartTransportsResult implements Serializable {

    private Stage stage;
    /**
     * Grows by one id each time a transport of the run is created.
     */
    private List<String> createdTransportIds;

    public enum Stage {
        START_TRANSPORT_IN_PROGRESS,
        STARTED_SUCCESSFULLY,
        FAILED
    }
}
