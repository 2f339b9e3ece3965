/*
 * MyBatis mapper that stores a message's additional data as a string per id. The explicit @Param
 * names let the mapped statements refer to each argument by name.
 */
package com.garravan.irt.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface MessageDataMapper {

    int insert(@Param("id") String id, @Param("organizationId") String organizationId, @Param("additionalData") String additionalData);

    /**
     * The organization is not changed by an update.
     */
    int update(@Param("id") String id, @Param("additionalData") String additionalData);

    int deleteByIds(List<String> ids);
}
