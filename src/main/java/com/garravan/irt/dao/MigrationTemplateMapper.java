/*
 * MyBatis mapper for migration templates, read per organization and written through insert or
 * update; both writes return affected row counts.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.MigrationTemplate;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MigrationTemplateMapper {

    /**
     * Returns all templates of the organization, unfiltered.
     */
    List<MigrationTemplate> selectMigrationTemplates(String organizationId);

    /**
     * A template without an id gets a new UUID.
     */
    int insert(MigrationTemplate migrationTemplate);

    /**
     * Updates the template with the id; a template built anew (no id) updates the organization's
     * template of the same name.
     */
    int update(MigrationTemplate migrationTemplate);
}
