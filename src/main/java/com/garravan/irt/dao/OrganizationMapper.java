/*
 * MyBatis mapper for Organization rows: whole-entity reads, id-only lists, insert and update, plus
 * a flush for batched statements.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.Organization;

import java.util.List;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface OrganizationMapper {

    Organization getById(String id);

    List<Organization> getAll();

    List<Organization> getActiveOrganizations();

    List<Organization> selectByName(String name);

    /**
     * Id-only counterparts of getAll and getActiveOrganizations.
     */
    List<String> getAllIds();

    List<String> getActiveOrganizationIds();

    int insert(Organization organization);

    int update(Organization organization);

    @Flush
    List flush();
}
