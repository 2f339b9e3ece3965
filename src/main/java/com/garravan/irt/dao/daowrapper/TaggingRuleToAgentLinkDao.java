/*
 * Inserts and deletes links between tagging rules and agents through a
 * TaggingRuleToAgentLinkMapper selected by the useBatch flag. The delete for many rules splits the
 * rule id list with performPartialOperation, sends the whole agent id list with each part and adds
 * up the deleted counts.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.dao.TaggingRuleToAgentLinkMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TaggingRuleToAgentLinkDao extends AbstractDao<TaggingRuleToAgentLinkMapper> {

    public TaggingRuleToAgentLinkDao(TaggingRuleToAgentLinkMapper mapper,
                                     @Qualifier("batchTaggingRuleToAgentLinkMapper") TaggingRuleToAgentLinkMapper batchMapper,
                                     SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public int insert(String taggingRuleId, String agentId, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).insert(taggingRuleId, agentId);
    }

    /**
     * Deletes the links between any of the rules and any of the agents; with no rule or no agent
     * nothing is deleted.
     */
    public int deleteByTaggingRuleIdsAndAgentIds(List<String> taggingRuleIds, List<String> agentIds, boolean useBatch) {
        // CollectionUtils.isEmpty also treats a null agent list as empty, so null returns 0
        // without reaching the mapper.
        if (CollectionUtils.isEmpty(agentIds)) {
            return 0;
        }
        TaggingRuleToAgentLinkMapper mapper = getMapperWithCurrentContext(useBatch);
        // A one-element array lets the lambda add to the running total, because a lambda cannot
        // assign a local variable. For parts that delete 3 and 4 rows, the result is 7.
        int[] result = new int[1];
        // The size counts both lists; the agent ids are included because they go with every part.
        // A null rule list counts as 0.
        performPartialOperation(
            CollectionUtils.size(taggingRuleIds) + agentIds.size(),
            taggingRuleIds,
            ruleIds -> result[0] += mapper.deleteByTaggingRuleIdsAndAgentIds(ruleIds, agentIds)
        );
        return result[0];
    }

    public int deleteByTaggingRuleId(String taggingRuleId, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).deleteByTaggingRuleId(taggingRuleId);
    }
}
