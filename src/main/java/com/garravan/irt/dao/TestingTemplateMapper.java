/*
 * MyBatis statements for testing templates, the suites that TestSuiteFilter selects: read by id,
 * search by criteria, a filtered listing joined with ticket and run data, and insert.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.filter.TestSuiteFilter;
import com.garravan.irt.common.model.TestingTemplate;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TestingTemplateMapper {

    /**
     * Returns null for an unknown id.
     */
    TestingTemplate getById(String id);

    /**
     * An empty list when nothing matches.
     */
    List<TestingTemplate> searchByCriteria(TestingTemplateSearchCriteria criteria);

    /**
     * With the ticket title, test case count and last run status; the filter's params must be
     * wrapped.
     */
    List<TestingTemplate> selectByFilter(TestSuiteFilter filter);

    int insert(TestingTemplate testingTemplate);
}
