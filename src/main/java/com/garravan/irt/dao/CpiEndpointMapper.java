/*
 * MyBatis mapper that only reads CPI endpoints, either by tracked object groups or by agent,
 * direction and type-value pairs.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.CpiEndpoint;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CpiEndpointMapper {

    /**
     * Takes group ids, not endpoint ids.
     */
    List<CpiEndpoint> selectCpiEndpointsByTrackedObjectGroupIds(List<String> trackedObjectGroupIds);

    /**
     * Endpoints of the direction, of objects of the agent, having one of the type and value pairs.
     */
    List<CpiEndpoint> selectCpiEndpoints(String agentId, CpiEndpoint.Direction direction, List<CpiEndpoint.TypeAndValue> typeAndValueList);
}
