/*
 * Pairs two component lists, stored as given and never copied or checked.
 */
package com.garravan.irt.devops.pitocpimigration.model.component;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Where a component stands in the drawing: the components that follow it and those drawn in the
 * same column.
 */
@Getter
@AllArgsConstructor
public class CpiFlowComponentsWithNextAndSameDepth {

    private final List<CPIFlowComponent> next;

    private final List<CPIFlowComponent> sameDepth;
}
