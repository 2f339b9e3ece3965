/*
 * MyBatis mapper that reads one Date by id; MyBatis returns null when no row matches.
 */
package com.garravan.irt.dao;

import java.util.Date;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DatabaseChangeLogMapper {
    Date getDateExecutedById(String id);
}
