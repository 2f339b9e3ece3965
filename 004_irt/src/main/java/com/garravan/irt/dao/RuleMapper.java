package com.garravan.irt.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface RuleMapper {

    List<String> getRuleIdsByConsumerIdAndOrganizationId(String consumerId, String organizationId);
}
