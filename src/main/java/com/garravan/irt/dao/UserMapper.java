/*
 * MyBatis reads of users: one by username with roles, every user of an organization, and name rows
 * as plain string maps; nothing here writes.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.auth.User;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface UserMapper {

    /**
     * The user with its granted roles, null when there is none.
     */
    User getByUsername(String username);

    List<User> getAllByOrganizationId(String organizationId);

    /**
     * One row per user that has an SAP user name: keys "sapUserName" and "name".
     */
    List<Map<String, String>> getSapUserNames(String organizationId);
}
