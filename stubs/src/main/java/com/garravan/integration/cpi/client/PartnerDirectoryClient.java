// Stands in for the maker's client library (com.garravan.integration): the Partner Directory of a tenant (works on the in-memory stand-in of the tenant).
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.partner_directory.Partner;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.integration.standin.CpiSystemState;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class PartnerDirectoryClient {

    public List<Partner> getPartners(RequestContext requestContext) {
        CpiSystemState state = CpiSystemState.of(requestContext);
        synchronized (state) {
            return new ArrayList<>(state.getPartners().values());
        }
    }

    public Optional<PartnerDirectoryParameter> getBinaryParameter(RequestContext requestContext, String pid, String id) {
        CpiSystemState state = CpiSystemState.of(requestContext);
        synchronized (state) {
            return Optional.ofNullable(state.getPartners().get(pid)).stream()
                .flatMap(partner -> partner.getBinaryParameters().stream())
                .filter(parameter -> parameter.getId().equals(id))
                .findFirst();
        }
    }
}
