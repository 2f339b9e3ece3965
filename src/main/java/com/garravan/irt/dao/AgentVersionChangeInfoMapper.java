/*
 * MyBatis mapper that stores detected agent build versions and reads back the newest one per
 * version type; insert returns the number of rows written.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.agenthistory.AgentVersionChangeInfo;
import com.garravan.irt.common.model.agenthistory.BuildVersionType;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AgentVersionChangeInfoMapper {

    /**
     * The most recently detected version of this type, or null.
     */
    AgentVersionChangeInfo selectLatestByBuildVersionTypeAndAgentId(BuildVersionType buildVersionType, String agentId);

    int insert(AgentVersionChangeInfo agentVersionChangeInfo);
}
