/*
 * Immutable response pairing one page of transports with the total count of transports matching
 * the filter.
 */
package com.garravan.irt.rest.response;

import com.garravan.irt.common.model.transport.Transport;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * One page of filtered transports and how many match the filter in all.
 */
@Getter
@AllArgsConstructor
@ToString
public class GetTransportsByFilterResponse {

    /**
     * Total across all pages, so it can exceed the size of transports.
     */
    private final Integer countOfFilteredTransports;
    private final List<Transport> transports;
}
