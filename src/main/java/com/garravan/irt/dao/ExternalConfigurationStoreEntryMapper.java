/*
 * MyBatis mapper for external configuration store entries, addressed by id alone; insert, update
 * and deleteByIds return affected row counts.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ExternalConfigurationStoreEntryMapper {

    ExternalConfigurationStoreEntry getById(String id);

    int insert(ExternalConfigurationStoreEntry externalConfigurationStoreEntry);

    int update(ExternalConfigurationStoreEntry externalConfigurationStoreEntry);

    int deleteByIds(List<String> ids);
}
