/*
 * Groups parsed import lines by tag name into TagToImport entries. Each object is created with
 * only its name and type, so its id stays unset until something else fills it, which is what
 * TagToImport later counts as not found. agentPlatform is used only in the log line.
 */
package com.garravan.irt.changetracking.tagging;

import com.garravan.irt.changetracking.tagging.dto.AggregateRequestDataPerTagResult;
import com.garravan.irt.changetracking.tagging.dto.ParseCsvPayloadResult;
import com.garravan.irt.changetracking.tagging.dto.TagToImport;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.Platform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Gathers the lines of an import per tag; an object listed twice under one tag is kept once.
 */
@Slf4j
@Component
public class TagsImportRequestDataAggregator {

    public AggregateRequestDataPerTagResult aggregateRequestDataPerTag(ParseCsvPayloadResult parseCsvPayloadResult, Platform agentPlatform) {
        log.debug("#aggregateRequestDataPerTag: {} lines for a {} agent", parseCsvPayloadResult.getLines().size(), agentPlatform);
        // The insertion order of this map gives the result its tag order.
        Map<String, TagToImport> tagsToImport = new LinkedHashMap<>();
        for (ParseCsvPayloadResult.Line line : parseCsvPayloadResult.getLines()) {
            // The first line that names a tag creates its entry; later lines with the same name
            // reuse it.
            TagToImport tagToImport = tagsToImport.computeIfAbsent(line.tagName(), TagToImport::new);
            // Duplicates are found by a linear scan over the objects already under the tag,
            // comparing names case-sensitively. For example, lines (T, A, IFLOW), (T, A, IFLOW)
            // and (T, a, IFLOW) leave T with 2 objects.
            boolean listed = tagToImport.getObjectsWhereTagShouldBeAttached().stream()
                .anyMatch(object -> object.getName().equals(line.objectName()) && object.getTrackedObjectType() == line.objectType());
            if (!listed) {
                TrackedObjectShortInfo object = new TrackedObjectShortInfo();
                object.setName(line.objectName());
                object.setTrackedObjectType(line.objectType());
                tagToImport.getObjectsWhereTagShouldBeAttached().add(object);
            }
        }
        // The tags are copied out of the map's values into a new list.
        return new AggregateRequestDataPerTagResult(new ArrayList<>(tagsToImport.values()));
    }
}
