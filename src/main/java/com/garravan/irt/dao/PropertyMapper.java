/*
 * MyBatis statements for properties addressed by organization id plus name: read one, insert,
 * update, and delete by that same pair.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.Property;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface PropertyMapper {

    /**
     * Returns null when the organization has no property of this name.
     */
    Property getByOrganizationIdAndName(String organizationId, String name);

    int insert(Property property);

    int update(Property property);

    int deleteByOrganizationIdAndName(String organizationId, String name);
}
