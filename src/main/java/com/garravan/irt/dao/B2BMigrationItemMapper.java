/*
 * MyBatis mapper for B2BMigrationItem records. MyBatis supplies the implementation and binds each
 * method to the mapped statement of the same name. Reads return single entities or lists, and
 * insert and update take a whole entity.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationItem;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface B2BMigrationItemMapper {
    List<B2BMigrationItem> selectByOrganizationId(String organizationId);

    B2BMigrationItem selectById(String id);

    B2BMigrationItem selectByIdAndOrganizationId(String id, String organizationId);

    List<B2BMigrationItem> selectByOperationMappingGroupIdAndCpiAgentId(String operationMappingGroupId, String cpiAgentId);

    void insert(B2BMigrationItem b2BMigrationItem);

    void update(B2BMigrationItem b2BMigrationItem);

    int deleteByIds(List<String> ids);
}
