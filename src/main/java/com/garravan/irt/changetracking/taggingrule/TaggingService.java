/*
 * Decides which tagging rules fire for a tracked object and records the resulting tag links
 * through TagDao. evaluateTrackedObjectWithTaggingRules walks the rules in order and filters each
 * one first by isApplicable (type and agent), then by checkCondition (XPath on the decompressed
 * payload). For each rule that passes, it links the rule's tag to the object's group unless the
 * group already has that tag. The two checks are static and keep no state, so other services call
 * them directly to try a rule without saving anything.
 */
package com.garravan.irt.changetracking.taggingrule;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.dao.daowrapper.TagDao;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Applies tagging rules: a rule whose condition holds on an object's payload attaches its tag to
 * all versions of the object.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TaggingService {

    private final TagDao tagDao;

    /**
     * Evaluates the rules meant for the object's type and agent on its payload and attaches the
     * tags of those whose condition holds.
     */
    public void evaluateTrackedObjectWithTaggingRules(TrackedObject trackedObject, List<TaggingRule> taggingRules, boolean batchMode) {
        BlobStoreEntry payloadEntry = trackedObject.getPayloadEntry();
        // Nothing is evaluated when there are no rules or no stored payload; both the entry and
        // its raw payload must be present before any decompression.
        if (taggingRules == null || taggingRules.isEmpty() || payloadEntry == null || payloadEntry.getPayload() == null) {
            return;
        }
        List<String> attachedTagIds = null;
        for (TaggingRule taggingRule : taggingRules) {
            // The short-circuit order matters: the payload is decompressed and parsed only for
            // rules that apply to the object's type and agent. An invalid XPath condition throws
            // out of the loop, so the rules after it are not evaluated for this object.
            if (!isApplicable(taggingRule, trackedObject) || !checkCondition(taggingRule.getCondition(), payloadEntry.getDecompressedPayload())) {
                continue;
            }
            // The group's existing links are read once, lazily, at the first rule that fires, so
            // an object that matches no rule costs no query.
            if (attachedTagIds == null) {
                attachedTagIds = tagDao.selectTagToTrackedObjectGroupLinksByGroupIds(Collections.singletonList(trackedObject.getGroupId()), batchMode)
                    .stream().map(TagToTrackedObjectGroupLink::getTagId).collect(java.util.stream.Collectors.toList());
            }
            // Adding each new tag to the local list keeps two rules with the same tag from
            // inserting the link twice. With rules A and B both tagging T, A inserts the link and
            // records T, then B finds T and skips.
            if (!attachedTagIds.contains(taggingRule.getTagId())) {
                log.debug("Tag {} is attached to {} by its tagging rule", taggingRule.getTagName(), trackedObject.getName());
                tagDao.insertTagToTrackedObjectGroupLink(new TagToTrackedObjectGroupLink(taggingRule.getTagId(), trackedObject.getGroupId(), new Date()), batchMode);
                attachedTagIds.add(taggingRule.getTagId());
            }
        }
    }

    /**
     * A rule applies to objects of its type (any type when none is set) on its agents (any agent
     * when none is linked).
     */
    public static boolean isApplicable(TaggingRule taggingRule, TrackedObject trackedObject) {
        // The type is compared by identity, so a rule with type X never matches an object of
        // another type, while a rule with no type matches all.
        boolean typeMatches = taggingRule.getObjectType() == null || taggingRule.getObjectType() == trackedObject.getObjectType();
        // The comparison goes through a rule agent's non-null id, so an object with no agent id
        // matches only rules without agents. For rule agents [a1, a2], an object on a2 matches,
        // and one on a3 or with no agent does not.
        boolean agentMatches = taggingRule.getAgents() == null || taggingRule.getAgents().isEmpty()
            || taggingRule.getAgents().stream().anyMatch(agent -> agent.getId() != null && agent.getId().equals(trackedObject.getAgentId()));
        return typeMatches && agentMatches;
    }

    /**
     * The condition is an XPath expression taken as a boolean on the XML payload: it holds when it
     * selects a node, or gives true, a non-zero number or a non-empty text. A payload that is not
     * XML never matches; a blank or invalid expression is refused.
     */
    public static boolean checkCondition(String condition, byte[] payload) {
        // This is checked before the payload, so a blank condition is refused even when the
        // payload is not XML.
        if (StringUtils.isBlank(condition)) {
            throw new ApplicationException("The condition of a tagging rule must not be empty");
        }
        org.w3c.dom.Document document;
        try {
            // A new factory is made on each call. With doctype declarations disallowed, a payload
            // carrying a DOCTYPE fails to parse and falls to the not-XML branch below. An empty
            // byte array also fails here, so an object without a payload never matches.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(payload));
        } catch (Exception ex) {
            log.trace("Payload is not XML, condition {} does not hold: {}", condition, ex.getMessage());
            return false;
        }
        try {
            // Example: on <order><item/></order>, the condition //item selects one node and gives
            // true, while count(//item) > 1 gives false.
            return (Boolean) XPathFactory.newInstance().newXPath().evaluate(condition, document, XPathConstants.BOOLEAN);
        } catch (XPathExpressionException ex) {
            throw new ApplicationException(String.format("The condition '%s' is not a valid XPath expression: %s", condition, ex.getMessage()));
        }
    }
}
