/*
 * Immutable holder built through its Lombok builder. toString leaves out both byte arrays, so
 * logging a pair does not print the payloads.
 */
package com.garravan.irt.common.facade.dto;

import com.garravan.irt.common.model.TrackedObject;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * The old and the new version of one message mapping, either may be missing.
 */
@Getter
@Builder
@ToString(exclude = {"oldMessageMappingPayload", "newMessageMappingPayload"})
public class PairOfMessageMappings {

    private final TrackedObject oldMessageMapping;
    private final byte[] oldMessageMappingPayload;
    private final TrackedObject newMessageMapping;
    private final byte[] newMessageMappingPayload;
}
