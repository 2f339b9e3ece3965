package com.garravan.irt.common.progress;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Progress of a background process, identified by its request id within an organization. The
 * start time is taken at construction; the finalizer sets the end time, duration, the finished
 * flag and, on failure, the error message.
 */
@Getter
@Setter
@ToString
public abstract class AbstractProgressResult implements ProgressLogger, Serializable {

    private final String requestId;

    private final String organizationId;

    private final List<String> progressLogs = Collections.synchronizedList(new ArrayList<>());

    private Date startTime = new Date();

    private Date endTime;

    /**
     * Milliseconds from start to end.
     */
    private long duration;

    private boolean finished;

    private String errorMessage;

    protected AbstractProgressResult(String requestId, String organizationId) {
        this.requestId = requestId;
        this.organizationId = organizationId;
    }

    @Override
    public void logProgress(String message) {
        progressLogs.add(String.format("%s %s", DATE_FORMAT_FOR_TRACES.format(new Date()), message));
    }
}
