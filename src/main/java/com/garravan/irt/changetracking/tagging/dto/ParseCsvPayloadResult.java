/*
 * Starts with an empty, final list that the parser fills through getLines(), so every holder of
 * this result shares one mutable list.
 */
package com.garravan.irt.changetracking.tagging.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * The lines of a tags import file: which tag goes to which object.
 */
@Getter
@ToString
public class ParseCsvPayloadResult {

    private final List<Line> lines = new ArrayList<>();

    /**
     * The object type is already resolved to an enum constant, so an unknown type never reaches a
     * Line.
     */
    public record Line(String tagName, String objectName, TrackedObjectType objectType) {
    }
}
