/*
 * Holds a list of integration objects and a total count. Both are final and set only through the
 * all-arguments constructor, count first.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.IntegrationObject;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class GetIntegrationObjectsByFilterResponse {

    private final int totalCount;
    private final List<IntegrationObject> integrationObjects;
}
