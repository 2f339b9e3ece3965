/*
 * Carries three flags, all false unless set through the builder, that tell the group lookup which
 * of its searches to skip.
 */
package com.garravan.irt.testing.polling.pi.dto;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Which lookups building a message group hierarchy leaves out.
 */
@Getter
@Builder
@ToString
public class MessageGroupLookupOptions {

    private final boolean skipSuccessorsLookup;
    private final boolean skipLookupByRefToMsgIdAndCorrelationId;
    private final boolean skipParentLookup;
}
