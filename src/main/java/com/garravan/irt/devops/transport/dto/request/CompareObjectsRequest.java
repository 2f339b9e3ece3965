package com.garravan.irt.devops.transport.dto.request;

import com.garravan.irt.devops.transport.diff.ComparisonMode;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Which versions of a transport item's object to compare, and how: the comparison, its payload
 * mode and, for iFlow models, the names of the elements to show.
 */
@Getter
@Setter
@ToString
public class CompareObjectsRequest {

    private String transportItemId;
    private Comparison comparison;
    private ComparisonMode comparisonMode;
    private List<String> elementNames = new ArrayList<>();

    public enum Comparison {
        IMPORTED_VS_BEFORE_IMPORT_PAYLOAD,
        IMPORTED_VS_BEFORE_IMPORT_BUNDLE,
        IMPORTED_VS_BEFORE_IMPORT_IFLOW_MODEL,
        IMPORTED_VS_BEFORE_IMPORT_MESSAGE_MAPPINGS,
        TO_UPLOAD_VS_CURRENT_TARGET_MESSAGE_MAPPINGS
    }
}
