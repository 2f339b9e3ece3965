/*
 * Request holder. toString leaves out svgImage, so only the tracked object id appears in it.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The tracked object (scenario) to document and the SVG image of its diagram drawn by the client.
 */
@Getter
@Setter
@ToString(exclude = "svgImage")
public class GenerateScenarioDocumentationReportRequest {

    private String trackedObjectId;
    private String svgImage;
}
