/*
 * Request body for looking up PI message groups of one integration object between two dates,
 * capped at a number of root messages, with a debug flag.
 */
package com.garravan.irt.rest.request;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class LookupPiMessageGroupsRequest {

    private String integrationObjectId;
    private Date dateFrom;
    private Date dateTo;
    /**
     * A primitive, so it is 0 when the caller omits it.
     */
    private int maxRootMessagesToFetch;
    private boolean debugMode;
}
