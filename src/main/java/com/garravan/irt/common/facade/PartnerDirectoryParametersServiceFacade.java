package com.garravan.irt.common.facade;

import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.irt.common.model.Agent;

import java.util.Optional;

/**
 * Reads parameters of the Partner Directory of a CPI agent.
 */
public interface PartnerDirectoryParametersServiceFacade {

    /**
     * The binary parameter with this id of the partner pid, with its value; empty when there is none.
     */
    Optional<PartnerDirectoryParameter> retrieveBinaryParameter(String id, String pid, Agent agent);
}
