/*
 * Lets a user try a tagging rule request against real data before saving it.
 * retrieveSuggestedObjects searches the latest non-deleted objects of the rule's type, once per
 * chosen agent, and marks each with the outcome of TaggingService.checkCondition on its payload.
 * testCondition runs the same check on one chosen object or on pasted text. Both read payloads
 * through the private payload helper, which turns any missing payload into an empty array, so the
 * check reports false.
 */
package com.garravan.irt.changetracking.taggingrule.domain;

import com.garravan.irt.changetracking.taggingrule.TaggingService;
import com.garravan.irt.changetracking.taggingrule.dto.ConditionTestRequest;
import com.garravan.irt.changetracking.taggingrule.dto.SuggestedObject;
import com.garravan.irt.changetracking.taggingrule.dto.TaggingRuleRequest;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.service.UserService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Tries a tagging rule before it is saved: on which objects it would look, and whether its
 * condition holds on one of them.
 */
@Service
@RequiredArgsConstructor
public class ConditionTestManager {

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final UserService userService;

    /**
     * The latest objects of the rule's type on its agents (all agents when none is chosen), each
     * with whether the rule's condition holds on its payload (false when no condition is set yet).
     */
    public Set<SuggestedObject> retrieveSuggestedObjects(TaggingRuleRequest taggingRuleRequest, String organizationId, boolean batchMode) {
        // The type is required because each search below filters on exactly this one type.
        if (taggingRuleRequest.getObjectType() == null) {
            throw new ApplicationException("The object type of the tagging rule must be set to suggest objects");
        }
        // An empty agent list becomes a single null entry, so the loop below runs one search with
        // no agent set instead of no search at all.
        List<String> agentIds = taggingRuleRequest.getAgentIds().isEmpty() ? java.util.Collections.singletonList((String) null) : taggingRuleRequest.getAgentIds();
        List<TrackedObject> trackedObjects = new ArrayList<>();
        // One search runs per agent, and results are appended in the order of the request's agent
        // ids: for agents [a1, a2], a1's objects come first.
        for (String agentId : agentIds) {
            TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
            criteria.setAgentId(agentId);
            criteria.setObjectTypes(List.of(taggingRuleRequest.getObjectType()));
            criteria.setIsLastObjects(true);
            criteria.setIsDeleted(false);
            trackedObjects.addAll(trackedObjectDao.searchByCriteria(criteria, batchMode));
        }
        // SuggestedObject is equal by id, so an object returned by two searches is kept once, at
        // its first position.
        Set<SuggestedObject> suggestedObjects = new LinkedHashSet<>();
        for (TrackedObject trackedObject : trackedObjects) {
            // With a blank condition, both the check and the payload load are skipped and every
            // object is marked false. An invalid XPath still throws and fails the whole suggestion
            // list.
            boolean conditionHolds = taggingRuleRequest.getCondition() != null && !taggingRuleRequest.getCondition().isBlank()
                && TaggingService.checkCondition(taggingRuleRequest.getCondition(), payload(trackedObject, organizationId, batchMode));
            suggestedObjects.add(new SuggestedObject(trackedObject.getId(), trackedObject.getName(), trackedObject.getObjectType(),
                trackedObject.getAgentId(), conditionHolds));
        }
        return suggestedObjects;
    }

    /**
     * Whether the condition holds on the suggested object's payload, or on the payload given as
     * text when no object is named.
     */
    public boolean testCondition(ConditionTestRequest conditionTestRequest) {
        byte[] payload;
        // An object id takes precedence over pasted text when both are sent.
        if (conditionTestRequest.getTrackedObjectId() != null) {
            // The organization comes from the current user rather than the request, so the object
            // is looked up only within that user's organization.
            String organizationId = userService.retrieveOrganizationId();
            TrackedObject trackedObject = trackedObjectDao.getByIdAndOrganizationId(conditionTestRequest.getTrackedObjectId(), organizationId, false);
            if (trackedObject == null) {
                throw new ApplicationException(String.format("Tracked object with id %s was not found", conditionTestRequest.getTrackedObjectId()));
            }
            payload = payload(trackedObject, organizationId, false);
        } else if (conditionTestRequest.getPayload() != null) {
            // Pasted text is turned into UTF-8 bytes for the parser.
            payload = conditionTestRequest.getPayload().getBytes(StandardCharsets.UTF_8);
        } else {
            throw new ApplicationException("Choose an object or give a payload to test the condition on");
        }
        // A blank condition is refused here by checkCondition, unlike in retrieveSuggestedObjects,
        // which skips the check instead.
        return TaggingService.checkCondition(conditionTestRequest.getCondition(), payload);
    }

    /**
     * Loads the payload entry within the organization and decompresses it. A missing payload id,
     * entry or raw payload yields an empty array, which checkCondition fails to parse and reports
     * as false.
     */
    private byte[] payload(TrackedObject trackedObject, String organizationId, boolean batchMode) {
        BlobStoreEntry payloadEntry = trackedObject.getPayloadId() != null
            ? blobStoreEntryDao.getByIdAndOrganizationId(trackedObject.getPayloadId(), organizationId, batchMode) : null;
        return payloadEntry != null && payloadEntry.getPayload() != null ? payloadEntry.getDecompressedPayload() : new byte[0];
    }
}
