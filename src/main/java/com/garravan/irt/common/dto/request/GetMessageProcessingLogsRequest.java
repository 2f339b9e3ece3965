/*
 * Request holder. Both paging counts are primitive ints, so either one left out of the request is
 * 0.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One page of the message processing logs that a message monitor filter selects.
 */
@Getter
@Setter
@ToString
public class GetMessageProcessingLogsRequest {

    private String messageMonitorFilterId;
    private int countOfObjectsOnPage;
    private int countOfSkippedObjects;
}
