/*
 * Request payload for creating a system type, carrying agent, deployment type, description, name
 * and metadata identifier.
 */
package com.garravan.irt.service.b2b.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CreateSystemTypeRequest {

    private String agentId;

    private String deploymentType;

    private String description;

    private String name;

    private String metadataId;
}
