/*
 * Post-processing states, plus a search helper that maps user input to the matching states.
 */
package com.garravan.irt.common.model.monitoring;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * State of the post-processing (e.g. restart or cancellation) of a monitored message.
 */
public enum PostProcessingStatus {
    NOT_PROCESSED,
    IN_PROCESS,
    PROCESSED,
    FAILED;

    /**
     * Statuses whose name contains the given text, ignoring case and treating spaces as
     * underscores ("process" matches all but FAILED). A blank text gives null, meaning no filter.
     */
    public static List<PostProcessingStatus> convertFromPartOfName(String partOfName) {
        if (StringUtils.isBlank(partOfName)) {
            // Callers must tell null apart from an empty list: empty means the text matched no
            // status.
            return null;
        }
        // Trimming runs before the replacement, so only inner spaces become underscores: " in
        // process " becomes "in_process" and matches IN_PROCESS only.
        String normalizedPart = partOfName.trim().replace(' ', '_');
        // Stream.toList returns an unmodifiable list, so callers cannot add to the result.
        return Arrays.stream(values())
            .filter(status -> StringUtils.containsIgnoreCase(status.name(), normalizedPart))
            .toList();
    }
}
