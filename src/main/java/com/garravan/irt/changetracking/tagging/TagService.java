/*
 * Manages an organization's tags and their links to tracked-object groups through TagDao and
 * TrackedObjectDao. Every method first loads the organization's full tag list through
 * selectAllTags and checks names or ids against it, so a tag of another organization is never
 * accepted. Links point at groups, not at single tracked objects, which is how one tag reaches
 * every version of an object. The batchMode flag is passed unchanged to each DAO call.
 */
package com.garravan.irt.changetracking.tagging;

import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.request.AttachTagsToTrackedObjectGroupsRequest;
import com.garravan.irt.common.dto.request.CreateTagRequest;
import com.garravan.irt.common.dto.request.DetachTagsFromTrackedObjectGroupsRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Tags of an organization and their attachment to tracked objects (to all versions of an object,
 * through its group).
 */
@Service
@RequiredArgsConstructor
public class TagService {

    private final TagDao tagDao;
    private final TrackedObjectDao trackedObjectDao;

    /**
     * The criteria carry only the organization id, so this returns every tag of the organization.
     * The other methods use it as their per-organization lookup.
     */
    public List<Tag> selectAllTags(String organizationId, boolean batchMode) {
        return tagDao.searchByCriteria(new TagSearchCriteria(organizationId), batchMode);
    }

    public Tag createTag(CreateTagRequest createTagRequest, String currentUserName, String organizationId, boolean batchMode) {
        // Blank means null, empty or whitespace only, so a name of "  " is refused.
        if (StringUtils.isBlank(createTagRequest.getName())) {
            throw new ApplicationException("The name of a tag must not be empty");
        }
        // Names are compared in memory and case-sensitively. With an existing tag "Prod", a new
        // "prod" is accepted and a new "Prod" throws.
        if (selectAllTags(organizationId, batchMode).stream().anyMatch(tag -> tag.getName().equals(createTagRequest.getName()))) {
            throw new ApplicationException(String.format("Tag %s already exists", createTagRequest.getName()));
        }
        Tag tag = new Tag(createTagRequest.getName());
        tag.setDescription(createTagRequest.getDescription());
        tag.setOrganizationId(organizationId);
        tag.setCreationDate(new Date());
        tag.setCreatedBy(currentUserName);
        tagDao.insert(tag, batchMode);
        return tag;
    }

    /**
     * With skipExistingLinks a link that is there already is left as it is; without it, it is
     * written again and the database refuses it.
     */
    public void attachTagsToTrackedObjectGroups(AttachTagsToTrackedObjectGroupsRequest request, String organizationId, boolean skipExistingLinks,
                                                boolean batchMode) {
        // The ids are collected once into a set, so each requested tag id is checked with a single
        // lookup.
        Set<String> tagIdsOfOrganization = selectAllTags(organizationId, batchMode).stream().map(Tag::getId).collect(Collectors.toSet());
        // Only the existing links of the requested groups are loaded. Because the candidate links
        // below carry a fresh date, a match here requires link equality that does not depend on
        // that date.
        Set<TagToTrackedObjectGroupLink> existingLinks = skipExistingLinks
            ? new HashSet<>(tagDao.selectTagToTrackedObjectGroupLinksByGroupIds(request.getTrackedObjectGroupIds(), batchMode)) : Set.of();
        // Each tag is validated inside the loop, so an unknown id throws after the links of
        // earlier tags were already inserted. For example, tags [A, X] with X unknown still write
        // A's links, and nothing in this method undoes them.
        for (String tagId : request.getTagIds()) {
            if (!tagIdsOfOrganization.contains(tagId)) {
                throw new ApplicationException(String.format("Tag with id %s was not found", tagId));
            }
            for (String groupId : request.getTrackedObjectGroupIds()) {
                // Every tag-group pair gets a link: 2 tags and 3 groups give up to 6 inserts.
                TagToTrackedObjectGroupLink link = new TagToTrackedObjectGroupLink(tagId, groupId, new Date());
                if (!existingLinks.contains(link)) {
                    tagDao.insertTagToTrackedObjectGroupLink(link, batchMode);
                }
            }
        }
    }

    /**
     * Detaches the tags from the objects of the request's agent that carry them; technical tags
     * stay unless includeTechnicalTags.
     */
    public void detachTagsFromTrackedObjectGroups(DetachTagsFromTrackedObjectGroupsRequest request, String organizationId, boolean includeTechnicalTags,
                                                  boolean batchMode) {
        // Requested ids that are not tags of the organization are dropped silently rather than
        // rejected. Technical tags are also dropped unless includeTechnicalTags is set.
        List<String> tagIds = selectAllTags(organizationId, batchMode).stream()
            .filter(tag -> request.getTagIds().contains(tag.getId()) && (includeTechnicalTags || !tag.isTechnical()))
            .map(Tag::getId)
            .collect(Collectors.toList());
        // The groups come from the agent's last objects, not from the request, so the tags are
        // removed from every group of that agent.
        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
        criteria.setAgentId(request.getAgentId());
        criteria.setIsLastObjects(true);
        // Several returned objects can share one group; distinct keeps each group id once.
        List<String> groupIds = trackedObjectDao.searchByCriteria(criteria, batchMode).stream()
            .map(TrackedObject::getGroupId).distinct().collect(Collectors.toList());
        tagDao.deleteTagToTrackedObjectGroupLinks(tagIds, groupIds, batchMode);
    }
}
