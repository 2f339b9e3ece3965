/*
 * MyBatis mapper for consumers. Reads are scoped by organization, but update and deleteById take
 * only the object or the id, so these two calls do not check the organization.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.ConsumerSearchCriteria;
import com.garravan.irt.common.model.supporttool.Consumer;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ConsumerMapper {

    /**
     * Returns null when the consumer is not in the organization.
     */
    Consumer getByIdAndOrganizationId(String id, String organizationId);

    /**
     * Consumers of the organization, narrowed by agent and exact name when they are set.
     */
    List<Consumer> searchByCriteria(ConsumerSearchCriteria consumerSearchCriteria);

    /**
     * A consumer without an id gets a new UUID, set on the object.
     */
    int insert(Consumer consumer);

    int update(Consumer consumer);

    int deleteById(String id);
}
