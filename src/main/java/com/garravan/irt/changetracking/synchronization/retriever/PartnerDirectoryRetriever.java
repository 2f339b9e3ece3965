/*
 * Adapts the Partner Directory client to calls that take an agent. Each method first turns the
 * agent into a request context through RequestContextCreationService and then makes a single
 * client call. Nothing is cached between calls, so every invocation builds a new context, and
 * results are passed back exactly as the client returns them.
 */
package com.garravan.irt.changetracking.synchronization.retriever;

import com.garravan.integration.cpi.client.PartnerDirectoryClient;
import com.garravan.integration.cpi.entity.partner_directory.Partner;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.irt.common.facade.PartnerDirectoryParametersServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Reads the Partner Directory of a CPI agent: its partners with their parameters.
 */
@Service
@RequiredArgsConstructor
public class PartnerDirectoryRetriever implements PartnerDirectoryParametersServiceFacade {

    private final PartnerDirectoryClient partnerDirectoryClient;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * Returns the client's partner list as it is, with no filtering or sorting.
     */
    public List<Partner> retrievePartners(Agent agent) {
        return partnerDirectoryClient.getPartners(requestContextCreationService.createRequestContext(agent));
    }

    @Override
    public Optional<PartnerDirectoryParameter> retrieveBinaryParameter(String id, String pid, Agent agent) {
        // The facade takes id before pid, while the client expects pid before id. Keep this swap
        // when either signature changes.
        return partnerDirectoryClient.getBinaryParameter(requestContextCreationService.createRequestContext(agent), pid, id);
    }
}
