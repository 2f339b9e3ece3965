/*
 * MyBatis mapper for credentials addressed by id alone, with no organization scoping. deleteByIds
 * removes several credentials in one call and returns the number of rows removed.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.Credential;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CredentialMapper {

    Credential selectById(String id);

    /**
     * A credential without an id gets a new UUID.
     */
    int insert(Credential credential);

    int update(Credential credential);

    int deleteByIds(List<String> ids);
}
