/*
 * Manages tags and their links to tracked object groups through TagMapper, and every method
 * fetches its mapper by the caller's useBatch flag. Inserts fill in a missing id or creation date
 * on the caller's object before writing. Lookups by group ids go through selectInParts. Tag
 * searches and link deletions split long id lists through the inherited chunking helpers.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.dao.TagMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TagDao extends AbstractDao<TagMapper> {

    public TagDao(TagMapper mapper, @Qualifier("batchTagMapper") TagMapper batchMapper, SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * A tag id list longer than the parameter limit is queried in chunks.
     */
    public List<Tag> searchByCriteria(TagSearchCriteria criteria, boolean useBatch) {
        TagMapper mapper = getMapperWithCurrentContext(useBatch);
        // CollectionUtils.size counts a null tag id list as 0, so criteria with no tag filter
        // always take the single-query path.
        if (CollectionUtils.size(criteria.getTagIds()) <= MAX_NUMBER_OF_PARAMS) {
            return mapper.searchByCriteria(criteria);
        }
        // Each chunk gets a new TagSearchCriteria that carries only the organization id and that
        // chunk of tag ids.
        return selectInParts(criteria.getTagIds(), chunk -> {
            TagSearchCriteria partialCriteria = new TagSearchCriteria(criteria.getOrganizationId());
            partialCriteria.setTagIds(chunk);
            return mapper.searchByCriteria(partialCriteria);
        });
    }

    public List<TagToTrackedObjectGroupLink> selectTagToTrackedObjectGroupLinksByGroupIds(List<String> groupIds, boolean useBatch) {
        // Group ids are split by selectInParts, and the mapper is bound once by the method
        // reference for all chunks.
        return selectInParts(groupIds, getMapperWithCurrentContext(useBatch)::selectTagToTrackedObjectGroupLinksByGroupIds);
    }

    /**
     * A new tag gets a generated id.
     */
    public int insert(Tag tag, boolean useBatch) {
        if (tag.getId() == null) {
            tag.setId(UUID.randomUUID().toString());
        }
        return getMapperWithCurrentContext(useBatch).insert(tag);
    }

    public int insertTagToTrackedObjectGroupLink(TagToTrackedObjectGroupLink link, boolean useBatch) {
        // A missing creation date is set to the current time on the caller's link object, so the
        // caller keeps that value after the call.
        if (link.getCreationDate() == null) {
            link.setCreationDate(new Date());
        }
        return getMapperWithCurrentContext(useBatch).insertTagToTrackedObjectGroupLink(link);
    }

    /**
     * Detaches the tags from the groups; with no tag or no group nothing is deleted.
     */
    public int deleteTagToTrackedObjectGroupLinks(List<String> tagIds, List<String> groupIds, boolean useBatch) {
        // An empty tag list returns 0 before any mapper is fetched or any group id is looked at.
        if (tagIds.isEmpty()) {
            return 0;
        }
        // Only the group id list is split; the full tag id list goes with every part of the group
        // ids.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(groupIds,
            groupIdsPart -> getMapperWithCurrentContext(useBatch).deleteTagToTrackedObjectGroupLinks(tagIds, groupIdsPart));
    }
}
