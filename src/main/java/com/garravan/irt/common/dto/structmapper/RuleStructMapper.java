/*
 * MapStruct mapper interface turning rule create and update requests into Rule objects.
 * Mappers.getMapper loads the implementation class named after the interface with the Impl suffix
 * and stores it in INSTANCE.
 */
package com.garravan.irt.common.dto.structmapper;

import com.garravan.irt.common.dto.request.CreateRuleRequest;
import com.garravan.irt.common.dto.request.UpdateRuleRequest;
import com.garravan.irt.common.model.supporttool.Rule;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.factory.Mappers;

/**
 * Builds a Rule from a create or update request. Linked integrations are handled by the caller,
 * not mapped. Null input gives null.
 */
@Mapper
public interface RuleStructMapper {

    RuleStructMapper INSTANCE = Mappers.getMapper(RuleStructMapper.class);

    /**
     * A create request carries no id, so the target id is ignored and stays unset on the new Rule.
     */
    @Mapping(target = "id", ignore = true)
    Rule transformCreateRuleRequestToRule(CreateRuleRequest createRuleRequest);

    Rule transformUpdateRuleRequestToRule(UpdateRuleRequest updateRuleRequest);
}
