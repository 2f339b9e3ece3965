/*
 * Maps object names from the import file to system names and applies the mapping in place to the
 * aggregated TagToImport lists.
 */
package com.garravan.irt.changetracking.tagging.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.ToString;

/**
 * Object names as the import file writes them, mapped to the names the system uses.
 */
@ToString
@AllArgsConstructor
public class TagsImportObjectNameMappingRules {

    private Map<String, String> systemNamesByFileNames;

    /**
     * Names without a rule are kept. Because the renaming runs on already aggregated lists, two
     * file names mapped to one system name leave two entries with that name under a tag.
     */
    public void mapObjectNames(List<TagToImport> tagsToImport) {
        tagsToImport.forEach(tagToImport -> tagToImport.getObjectsWhereTagShouldBeAttached()
            .forEach(object -> object.setName(systemNamesByFileNames.getOrDefault(object.getName(), object.getName()))));
    }
}
