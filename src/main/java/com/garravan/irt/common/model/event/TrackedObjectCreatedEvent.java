/*
 * Immutable event carrying the new object with its context: creation time, source, agent and a
 * batchMode flag. All fields are final and passed to the Lombok constructor in declaration order.
 */
package com.garravan.irt.common.model.event;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;

import java.util.Date;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Published when a tracked object is stored for the first time.
 */
@Getter
@ToString
@RequiredArgsConstructor
public class TrackedObjectCreatedEvent {

    // what created the object, e.g. "Synchronization"
    private final String source;
    private final Date createdAt;
    private final TrackedObject trackedObject;
    private final Agent agent;
    private final boolean batchMode;
}
