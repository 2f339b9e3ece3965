/*
 * Reads the latest version change of an agent for a build version type and inserts new change
 * records, both through the mapper AbstractDao picks for the batch flag and transaction.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.agenthistory.AgentVersionChangeInfo;
import com.garravan.irt.common.model.agenthistory.BuildVersionType;
import com.garravan.irt.dao.AgentVersionChangeInfoMapper;
import com.garravan.irt.dao.config.DaoComponent;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class AgentVersionChangeInfoDao extends AbstractDao<AgentVersionChangeInfoMapper> {

    public AgentVersionChangeInfoDao(AgentVersionChangeInfoMapper mapper,
                                     @Qualifier("batchAgentVersionChangeInfoMapper") AgentVersionChangeInfoMapper batchMapper,
                                     SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public AgentVersionChangeInfo selectLatestByBuildVersionTypeAndAgentId(BuildVersionType buildVersionType, String agentId, boolean batch) {
        return getMapperWithCurrentContext(batch).selectLatestByBuildVersionTypeAndAgentId(buildVersionType, agentId);
    }

    /**
     * An insert queued in a batch reaches the database only at flush or commit, so a read in
     * another session would not see it yet.
     */
    public int insert(AgentVersionChangeInfo agentVersionChangeInfo, boolean batch) {
        return getMapperWithCurrentContext(batch).insert(agentVersionChangeInfo);
    }
}
