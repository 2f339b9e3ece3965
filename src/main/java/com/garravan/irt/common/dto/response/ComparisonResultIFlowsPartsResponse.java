/*
 * Holds the old and new iFlow parts of a version comparison as two strings. Lombok generates an
 * empty constructor and an all-arguments constructor that takes the old side first.
 */
package com.garravan.irt.common.dto.response;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The requested parts of two iFlow versions, as simplified BPMN XML for the viewer; the old side is
 * null when there is no previous version.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ComparisonResultIFlowsPartsResponse {

    private String oldVersionIFlowParts;
    private String newVersionIFlowParts;
}
