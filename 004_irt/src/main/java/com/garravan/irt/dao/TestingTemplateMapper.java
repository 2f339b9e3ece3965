package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.model.TestingTemplate;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TestingTemplateMapper {

    /**
     * Returns null for an unknown id.
     */
    TestingTemplate getById(String id);

    List<TestingTemplate> searchByCriteria(TestingTemplateSearchCriteria criteria);

    int insert(TestingTemplate testingTemplate);
}
