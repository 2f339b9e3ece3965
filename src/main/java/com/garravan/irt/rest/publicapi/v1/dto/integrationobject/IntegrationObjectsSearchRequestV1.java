/*
 * Carries the filters and response options for an integration object search, with Lombok
 * generating its accessors and toString. toIntegrationObjectSearchCriteria turns one request into
 * an IntegrationObjectSearchCriteria. It adds the organization id that the caller supplies, since
 * the request has no such field, and maps the header through IntegrationObjectStructMapperV1.
 */
package com.garravan.irt.rest.publicapi.v1.dto.integrationobject;

import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.util.IrtUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
@Schema(description = "Integration object search request")
public class IntegrationObjectsSearchRequestV1 {

    @Schema(nullable = true)
    private String agentId;
    @Schema(defaultValue = "[]")
    private List<String> integrationObjectIds;
    /**
     * Hidden only from the generated schema; Lombok still gives it a setter, and it is passed on
     * to the criteria like the visible lists.
     */
    @Schema(hidden = true)
    private List<String> integrationObjectHashes;
    @Schema(defaultValue = "[]")
    private List<String> trackedObjectGroupIds;
    @Schema(nullable = true)
    private IntegrationObjectType objectType;
    /**
     * Starts at 0 rather than null, so a request that never sets it sends 0 to the criteria.
     */
    @Schema(hidden = true)
    private Integer minTestCaseCount = 0;
    @Schema(nullable = true)
    private Boolean deleted;
    @Schema(description = "Add object data to the response")
    private boolean initObjectData;
    @Schema(description = "Add test configuration to the response")
    private boolean initTestConfiguration;
    @Schema(description = "Add recording configuration to the response")
    private boolean initRecordingConfiguration;
    @Schema(description = "Add count of recording requests (related to the integration object) to the response")
    private boolean countRecordingRequests;
    @Schema(description = "Used only for PRO objects and if initObjectData is true", nullable = true)
    private MessageHeaderIDV1 header;
    @Schema(description = "Used only for PRO objects and if initObjectData is true", defaultValue = "[]")
    private List<String> scenarioIds;

    public IntegrationObjectSearchCriteria toIntegrationObjectSearchCriteria(String organizationId) {
        MessageHeaderID messageHeaderID = IntegrationObjectStructMapperV1.INSTANCE.messageHeaderIDV1ToMessageHeaderID(header);
        // Arguments are positional, and several share a type (four booleans, four lists), so a
        // swapped order still compiles but fills the wrong criteria fields.
        return new IntegrationObjectSearchCriteria(
            organizationId,
            agentId,
            IrtUtils.nullIfEmpty(integrationObjectIds),
            IrtUtils.nullIfEmpty(integrationObjectHashes),
            IrtUtils.nullIfEmpty(trackedObjectGroupIds),
            objectType,
            minTestCaseCount,
            deleted,
            initObjectData,
            initTestConfiguration,
            initRecordingConfiguration,
            countRecordingRequests,
            messageHeaderID,
            IrtUtils.nullIfEmpty(scenarioIds)
        );
    }
}
