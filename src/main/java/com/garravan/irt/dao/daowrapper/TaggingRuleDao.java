/*
 * Searches, inserts, updates and deletes tagging rules through TaggingRuleMapper, and each method
 * passes its useBatch flag to getMapperWithCurrentContext. When a rule has no id, insert writes a
 * fresh UUID string onto the caller's rule, so the caller can read that id afterwards.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TaggingRuleSearchCriteria;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.dao.TaggingRuleMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;
import java.util.UUID;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TaggingRuleDao extends AbstractDao<TaggingRuleMapper> {

    public TaggingRuleDao(TaggingRuleMapper mapper, @Qualifier("batchTaggingRuleMapper") TaggingRuleMapper batchMapper,
                          SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * The criteria goes to the mapper whole; no list in it is split here.
     */
    public List<TaggingRule> searchByCriteria(TaggingRuleSearchCriteria criteria, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).searchByCriteria(criteria);
    }

    /**
     * A new rule gets a generated id; its agents are linked through TaggingRuleToAgentLinkDao.
     */
    public int insert(TaggingRule taggingRule, boolean useBatch) {
        if (taggingRule.getId() == null) {
            taggingRule.setId(UUID.randomUUID().toString());
        }
        return getMapperWithCurrentContext(useBatch).insert(taggingRule);
    }

    public int update(TaggingRule taggingRule, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).update(taggingRule);
    }

    /**
     * Nothing here touches the rule's agent links; TaggingRuleToAgentLinkDao has its own
     * deleteByTaggingRuleId for them.
     */
    public int deleteById(String id, String organizationId, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).deleteById(id, organizationId);
    }
}
