/*
 * An entity that chains landscapes of one platform. List order is the transport order, so
 * reordering the list changes the chain.
 */
package com.garravan.irt.common.model.devops;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.enumeration.Platform;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A chain of landscapes of one platform, in transport order: each landscape's last system is the
 * next landscape's first one.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class CompositeLandscape extends AbstractEntity {

    private String name;
    /**
     * Jackson ignores this field in both directions, so it never appears in JSON output and is
     * never read from a request body.
     */
    @JsonIgnore
    private String organizationId;
    private Platform platform;
    /**
     * Starts as an empty list rather than null, so callers can add to it without a null check.
     */
    private List<Landscape> landscapes = new ArrayList<>();
}
