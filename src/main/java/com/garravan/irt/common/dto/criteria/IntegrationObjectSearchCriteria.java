/*
 * Criteria for integration objects of an organization, made either with the plain constructor and
 * setters or through builder(organizationId). The filter fields select objects by agent, ids,
 * hashes, groups, type, test case count and deletion. The boolean flags choose what is loaded or
 * counted alongside. header, scenarioIds and technicalName apply only to particular object kinds.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class IntegrationObjectSearchCriteria extends AbstractEntitySearchCriteria {

    private String agentId;

    private List<String> integrationObjectIds;

    private List<String> integrationObjectHashes;

    private List<String> trackedObjectGroupIds;

    private IntegrationObjectType objectType;

    /**
     * Only objects with at least this many test cases; 0 or null means no limit.
     */
    private Integer minTestCaseCount;

    /**
     * A Boolean, so besides true and false it can be left null.
     */
    private Boolean deleted;

    /**
     * Which parts of the objects are loaded along with them.
     */
    private boolean initObjectData;

    /**
     * Like the other loading flags, this is false unless set in the builder or by a setter.
     */
    private boolean initTestConfiguration;

    private boolean initRecordingConfiguration;

    private boolean countRecordingRequests;

    /**
     * PRO objects only: the message header and scenario ids to match.
     */
    private MessageHeaderID header;

    private List<String> scenarioIds;

    /**
     * CPI objects only: the artifact's technical name.
     */
    private String technicalName;

    public IntegrationObjectSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Positional; reached by name through builder(organizationId).
     */
    @Builder(builderMethodName = "hiddenBuilder")
    public IntegrationObjectSearchCriteria(
        String organizationId,
        String agentId,
        List<String> integrationObjectIds,
        List<String> integrationObjectHashes,
        List<String> trackedObjectGroupIds,
        IntegrationObjectType objectType,
        Integer minTestCaseCount,
        Boolean deleted,
        boolean initObjectData,
        boolean initTestConfiguration,
        boolean initRecordingConfiguration,
        boolean countRecordingRequests,
        MessageHeaderID header,
        List<String> scenarioIds
    ) {
        // technicalName is not a constructor parameter, so built instances have it null; set it
        // with setTechnicalName after build().
        super(organizationId);
        this.agentId = agentId;
        this.integrationObjectIds = integrationObjectIds;
        this.integrationObjectHashes = integrationObjectHashes;
        this.trackedObjectGroupIds = trackedObjectGroupIds;
        this.objectType = objectType;
        this.minTestCaseCount = minTestCaseCount;
        this.deleted = deleted;
        this.initObjectData = initObjectData;
        this.initTestConfiguration = initTestConfiguration;
        this.initRecordingConfiguration = initRecordingConfiguration;
        this.countRecordingRequests = countRecordingRequests;
        this.header = header;
        this.scenarioIds = scenarioIds;
    }

    /**
     * Example: builder(orgId).agentId(a).objectType(t).initObjectData(true).build() gives criteria
     * with those three set and the other fields null or false.
     */
    public static IntegrationObjectSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder()
            .organizationId(organizationId);
    }
}
