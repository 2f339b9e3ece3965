/*
 * Wraps the aggregator's output. The Lombok getter returns the stored list itself, not a copy, so
 * changes made through it are seen by every holder.
 */
package com.garravan.irt.changetracking.tagging.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The lines of an import gathered per tag, in the order the tags first appear.
 */
@Getter
@ToString
@AllArgsConstructor
public class AggregateRequestDataPerTagResult {

    private List<TagToImport> tagsToImport;
}
