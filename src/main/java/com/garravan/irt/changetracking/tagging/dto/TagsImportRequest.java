/*
 * Can only be built through the Lombok builder and has getters and no setters. The agent is
 * identified by its platform and system id, and toString omits both CSV payloads.
 */
package com.garravan.irt.changetracking.tagging.dto;

import com.garravan.irt.common.model.enumeration.Platform;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Tags to attach to the objects of one agent, as CSV lines "tag;object name;object type" (a
 * header line first), with optional rules "name in file;name in system" that rename the objects.
 * A preview only reports what would be imported; overwriteLinks first detaches the named tags from
 * all objects of the agent.
 */
@Getter
@Builder
@ToString(exclude = {"csvPayload", "objectNameMappingRulesCsvPayload"})
public class TagsImportRequest {

    private String organizationId;
    private Platform agentPlatform;
    private String agentSystemId;
    private String csvPayload;
    private String objectNameMappingRulesCsvPayload;
    private boolean previewMode;
    private boolean overwriteLinks;
}
