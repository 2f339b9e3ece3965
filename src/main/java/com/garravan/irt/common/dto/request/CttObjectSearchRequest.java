/*
 * Pairs the tracked-object query with a page size. countOfObjectsOnPage is a primitive int, so it
 * is 0 when the object is built or deserialized without it.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.rest.request.TrackedObjectsRequest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A search over tracked objects, read page by page with countOfObjectsOnPage objects each.
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CttObjectSearchRequest {

    private TrackedObjectsRequest trackedObjectsRequest;
    private int countOfObjectsOnPage;
}
