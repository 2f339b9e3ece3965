/*
 * MyBatis statements for tags and their links to tracked object groups: criteria search, the links
 * of given groups, one insert per tag or link, and link deletion by tag and group id lists.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TagMapper {

    List<Tag> searchByCriteria(TagSearchCriteria criteria);

    List<TagToTrackedObjectGroupLink> selectTagToTrackedObjectGroupLinksByGroupIds(List<String> groupIds);

    int insert(Tag tag);

    int insertTagToTrackedObjectGroupLink(TagToTrackedObjectGroupLink link);

    int deleteTagToTrackedObjectGroupLinks(List<String> tagIds, List<String> groupIds);
}
