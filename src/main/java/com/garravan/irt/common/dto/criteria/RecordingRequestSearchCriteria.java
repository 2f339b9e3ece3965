/*
 * Holds the conditions for searching the recording requests of one organization; it is set through
 * setters after the one-argument constructor.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.RecordingStatus;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class RecordingRequestSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> recordingRequestIds;
    /**
     * A single id kept beside the integrationObjectIds list; nothing here stops both from being
     * set at once.
     */
    private String integrationObjectId;
    private List<String> integrationObjectIds;
    private List<String> testRunIds;
    /**
     * Only requests that belong to no test run.
     */
    private boolean testRunIdNull;
    private List<RecordingStatus> recordingStatuses;

    public RecordingRequestSearchCriteria(String organizationId) {
        super(organizationId);
    }
}
