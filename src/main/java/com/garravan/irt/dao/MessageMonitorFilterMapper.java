/*
 * MyBatis mapper for message monitor filters within an organization. Every argument is named with
 * @Param, and all lookups and the delete take the organization id.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.MessageMonitorFilter;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface MessageMonitorFilterMapper {

    MessageMonitorFilter getByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    /**
     * Finds a filter by the agent's system id and the filter name instead of by the filter's id.
     */
    MessageMonitorFilter getByAgentSystemIdAndName(@Param("systemId") String systemId, @Param("name") String name, @Param("organizationId") String organizationId);

    List<MessageMonitorFilter> selectByAgentIdAndOrganizationId(@Param("agentId") String agentId, @Param("organizationId") String organizationId);

    /**
     * Returns role names as plain strings for the organization.
     */
    List<String> selectFullAccessRoles(@Param("organizationId") String organizationId);

    int insert(MessageMonitorFilter messageMonitorFilter);

    int update(MessageMonitorFilter messageMonitorFilter);

    int deleteByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);
}
