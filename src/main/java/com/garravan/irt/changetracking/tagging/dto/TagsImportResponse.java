/*
 * Can only be built through the builder. notFoundObjects is a set, so a repeated entry appears
 * once, and the counts of objects and of tags with unfound objects are longs while the other
 * counts are ints.
 */
package com.garravan.irt.changetracking.tagging.dto;

import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * What a tags import did, or would do in preview mode.
 */
@Getter
@Builder
@ToString
public class TagsImportResponse {

    private boolean previewMode;
    private boolean importedSuccessfully;
    private List<TagToImport> tagsToImport;
    private int totalCountOfUniqueTagsInRequest;
    private long totalCountOfUniqueObjectsInRequest;
    private int countOfImportedTags;
    private long countOfTagsWithNotFoundObjects;
    private Set<String> notFoundObjects;
    private List<String> warnings;
    private List<String> errors;
}
