/*
 * MyBatis mapper that updates or bulk-deletes CPI integration object data; both methods return the
 * affected row count.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.CpiIntegrationObjectData;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CpiIntegrationObjectDataMapper {

    int update(CpiIntegrationObjectData cpiIntegrationObjectData);

    int deleteByIds(List<String> ids);
}
