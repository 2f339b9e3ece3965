/*
 * Declares two agent lookups, each keyed by an identifier plus an organization identifier.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.Agent;

public interface AgentServiceFacade {

    Agent getById(String systemId, String organizationId, Boolean forMappingUsage);

    Agent getByIdWithStubbedPassword(String id, String organizationId);
}
