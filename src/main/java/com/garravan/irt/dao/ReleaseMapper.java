/*
 * Read-only MyBatis access to releases: a single criteria search, with no lookup by id and no
 * write statement.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.ReleaseSearchCriteria;
import com.garravan.irt.common.model.Release;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ReleaseMapper {

    List<Release> searchByCriteria(ReleaseSearchCriteria criteria);
}
