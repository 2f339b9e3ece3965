/*
 * MyBatis statements that update one ProIntegrationObjectData row and delete a set of them by id
 * list.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.ProIntegrationObjectData;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ProIntegrationObjectDataMapper {

    int update(ProIntegrationObjectData proIntegrationObjectData);

    int deleteByIds(List<String> ids);
}
