/*
 * Request holder naming a test run and a group by id, both taken as given.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class GetUnexpectedTestRunResultsRequest {

    private String testRunId;
    private String groupId;
}
