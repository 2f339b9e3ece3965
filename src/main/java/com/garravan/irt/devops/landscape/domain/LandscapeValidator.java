/*
 * Checks landscape settings before they are saved and throws ApplicationException with a
 * user-facing message on the first broken rule. Some checks test only their arguments:
 * replication, reviewer and executor membership, replacement values and regex syntax. The
 * name-uniqueness and name-mapping checks query the landscape, agent and tracked object DAOs,
 * passing the caller's batchMode flag through unchanged. The mapping check runs in two phases:
 * rule syntax first, then a scan of the source agent's tracked objects to make sure no two of them
 * map to the same target name.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.TransportDenyingRules;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.util.ReplacementRule;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.framework.util.DomainService;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@DomainService
@Slf4j
@RequiredArgsConstructor
public class LandscapeValidator {

    private final TrackedObjectDao trackedObjectDao;

    private final LandscapeDao landscapeDao;

    private final AgentDao agentDao;

    /**
     * Searches landscapes in the organization by name; a single hit is enough to reject the name.
     */
    public void validateIfLandscapeAlreadyExists(String landscapeName, String organizationId, boolean batchMode) {
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setName(landscapeName);
        List<Landscape> foundLandscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);
        if (CollectionUtils.isNotEmpty(foundLandscapes)) {
            throw new ApplicationException(
                String.format("Landscape with name %s already exists. The name must be unique", landscapeName)
            );
        }
    }

    public void validateReplicationOption(
        boolean enableReplication,
        Platform platform,
        boolean binary,
        List<String> landscapeItemAgentIds
    ) {
        // Disabled replication needs no further checks, whatever the platform or agents.
        if (!enableReplication) {
            return;
        }
        // Duplicate agent ids collapse under distinct, so [a, a, b] counts as 2 and passes while
        // [a, a] counts as 1 and fails; three different agents also fail because the count must be
        // exactly 2.
        if (
            platform == Platform.CPI && binary && landscapeItemAgentIds.stream().distinct().count() == 2
        ) {
            return;
        }
        throw new ApplicationException("Replication can be enabled only for CPI binary landscapes that have 2 different environments");
    }

    /**
     * An empty rule list passes. A lookup that yields null for the source description is treated
     * as blank by isBlank, so it fails the same way as an empty or whitespace value.
     */
    public void validateReplacementStrategyParameters(List<ReplacementRule> replacementRules, String sourceLandscapeItemDescription) {
        for (ReplacementRule parameter : replacementRules) {
            if (StringUtils.isBlank(parameter.getParameters().get(sourceLandscapeItemDescription))) {
                throw new ApplicationException(
                    "All parameter values of source system should be not empty, please fill them"
                );
            }
        }
    }

    public void validateTransportReviewers(
        boolean restrictAccess,
        boolean requireTransportApproval,
        List<String> transportReviewerEmails,
        List<String> landscapeDevelopers
    ) {
        // Membership is enforced only when both flags are on. removeAll keeps every reviewer not
        // found among the developers, so reviewers [x, y] against developers [x] leave [y], which
        // is joined into the message.
        if (restrictAccess && requireTransportApproval) {
            Collection<String> transportReviewerWhoAreNotLandscapeDevelopers = CollectionUtils.removeAll(transportReviewerEmails, landscapeDevelopers);
            if (!transportReviewerWhoAreNotLandscapeDevelopers.isEmpty()) {
                throw new ApplicationException(
                    String.format(
                        "If 'Restrict access' is enabled, a Transport Reviewer should also be a Landscape Developer: %s",
                        StringUtils.join(transportReviewerWhoAreNotLandscapeDevelopers, ", ")
                    )
                );
            }
        }
    }

    public void validateTransportExecutors(
        boolean restrictAccess,
        boolean restrictExecution,
        List<String> transportExecutorsEmails,
        List<String> landscapeDevelopers
    ) {
        // Applies the reviewer rule to executors, enforced only when execution is restricted as
        // well as access.
        if (restrictAccess && restrictExecution) {
            Collection<String> transportExecutorsWhoAreNotLandscapeDevelopers = CollectionUtils.removeAll(transportExecutorsEmails, landscapeDevelopers);
            if (!transportExecutorsWhoAreNotLandscapeDevelopers.isEmpty()) {
                throw new ApplicationException(
                    String.format(
                        "If 'Restrict execution' is enabled, a Transport Executor should also be a Landscape Developer: %s",
                        StringUtils.join(transportExecutorsWhoAreNotLandscapeDevelopers, ", ")
                    )
                );
            }
        }
    }

    /**
     * A null rule set is accepted. The common criteria are checked before the deny-if-exists
     * criteria, so if both hold bad patterns, only the common ones are reported.
     */
    public void validateTransportDenyingRules(TransportDenyingRules transportDenyingRules) {
        if (transportDenyingRules == null) {
            return;
        }
        validateTransportDenyingRulesCriteria(transportDenyingRules.getCommonCriteria());
        validateTransportDenyingRulesCriteria(transportDenyingRules.getDenyIfObjectExistsCriteria());
    }

    public void validateTrackedObjectNameMappingRules(
        ParameterMappingRules commonObjectNameMappingRules,
        String organizationId,
        String sourceAgentSystemId,
        boolean batchMode
    ) {
        StringBuilder validationErrors = new StringBuilder();

        // Collects whatever text the rules report about themselves; a blank result means the
        // syntax is valid and the duplicate scan may go ahead.
        validationErrors.append(commonObjectNameMappingRules.validateMappingRules());

        if (StringUtils.isNotBlank(validationErrors.toString())) {
            throw new ApplicationException(
                String.format(
                    "Some object name mapping rules are not valid:%n%s",
                    validationErrors
                )
            );
        }

        // Resolves the source agent by system id, limited to platforms available for landscapes.
        // If none matches, the duplicate check is skipped and the rules are accepted on syntax
        // alone.
        List<Agent> agents = agentDao.searchByCriteria(
            AgentSearchCriteria.builder(organizationId)
                .platforms(Platform.getAvailablePlatformsForLandscape())
                .agentSystemIds(Collections.singletonList(sourceAgentSystemId))
                .build(),
            batchMode
        );

        if (CollectionUtils.isEmpty(agents)) {
            return;
        }

        // Only the first matching agent is used when several share the system id.
        Agent sourceAgent = agents.get(0);

        // Each transportable object type is checked separately, so the same target name under two
        // different types is not a conflict. Platforms other than CPI and API Management get no
        // duplicate check.
        if (Platform.CPI.equals(sourceAgent.getPlatform())) {
            TrackedObjectType.getCpiTypesAllowedForTransport().forEach(objectType ->
                validateExistenceOfDuplicateTargetTrackedObjectNames(
                    commonObjectNameMappingRules,
                    organizationId,
                    sourceAgent.getId(),
                    objectType,
                    batchMode
                )
            );
        } else if (Platform.API_MANAGEMENT.equals(sourceAgent.getPlatform())) {
            TrackedObjectType.getApiManagementTypesAllowedForTransport().forEach(objectType ->
                validateExistenceOfDuplicateTargetTrackedObjectNames(
                    commonObjectNameMappingRules,
                    organizationId,
                    sourceAgent.getId(),
                    objectType,
                    batchMode
                )
            );
        }
    }

    /**
     * Records, for each target name produced so far, the source name that produced it, and aborts
     * on the first repeat. For example, if the rules map both Order_Dev and Order_Test to Order,
     * the second object seen raises an error that names both sources and Order.
     */
    private void validateExistenceOfDuplicateTargetTrackedObjectNames(
        ParameterMappingRules commonObjectNameMappingRules,
        String organizationId,
        String agentId,
        TrackedObjectType objectType,
        boolean batchMode
    ) {
        Map<String, String> targetObjectNameToSourceNameMap = new HashMap<>();

        // Limited to this agent and object type, to non-deleted objects, and to those matched by
        // the last-objects filter.
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(organizationId)
                .agentId(agentId)
                .objectTypes(Collections.singletonList(objectType))
                .isLastObjects(true)
                .isDeleted(false)
                .build(),
            batchMode
        );

        for (TrackedObject trackedObject : trackedObjects) {
            String targetName = commonObjectNameMappingRules.getTargetTechnicalName(trackedObject);

            if (targetObjectNameToSourceNameMap.containsKey(targetName)) {
                throw new ApplicationException(
                    String.format(
                        "Object name mapping rule for %s is not valid, because at least two source object names: %s and %s are mapped to %s",
                        objectType,
                        targetObjectNameToSourceNameMap.get(targetName),
                        trackedObject.getName(),
                        targetName
                    )
                );
            }

            targetObjectNameToSourceNameMap.put(targetName, trackedObject.getName());
        }
    }

    /**
     * Compiles every pattern so that all syntax errors are gathered into one message instead of
     * stopping at the first; each error line carries the criteria type and the regex parser's
     * message.
     */
    private void validateTransportDenyingRulesCriteria(TransportDenyingRules.Criteria criteria) {
        StringBuilder validationErrors = new StringBuilder();
        for (String objectNamePattern : criteria.getObjectNamePatterns()) {
            try {
                Pattern.compile(objectNamePattern);
            } catch (Exception ex) {
                validationErrors.append(String.format("Object name pattern '%s' in %s criteria is not valid: %s\n", objectNamePattern, criteria.getCriteriaType(), ex.getMessage()));
            }
        }
        if (StringUtils.isNotBlank(validationErrors.toString())) {
            throw new ApplicationException(
                String.format("Some transport denying rules for criteria %s are not valid:\n%s", criteria.getCriteriaType(), validationErrors)
            );
        }
    }
}
