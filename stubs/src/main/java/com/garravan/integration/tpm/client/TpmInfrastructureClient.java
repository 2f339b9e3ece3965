// Stands in for the maker's client library (com.garravan.integration, cloud TPM): works on the in-memory TPM stand-in of the system.
package com.garravan.integration.tpm.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.standin.TpmSystemState;
import com.garravan.integration.tpm.entity.trading.Adapter;
import com.garravan.integration.tpm.entity.trading.CreateSystemTypeRequest;
import com.garravan.integration.tpm.entity.trading.Product;
import com.garravan.integration.tpm.entity.trading.SystemType;
import com.garravan.integration.tpm.entity.trading.TypeSystem;
import com.garravan.integration.tpm.entity.trading.TypeSystemVersion;

import java.util.List;

/**
 * The TPM catalogue: system types, type systems and their versions, products and adapters.
 */
public class TpmInfrastructureClient {

    /**
     * The stand-in reaches the system's in-memory state through the request context, so the factory
     * of HTTP clients is not used.
     */
    public TpmInfrastructureClient(HttpClientsFactory httpClientsFactory) {
    }

    public List<SystemType> getAllSystemTypes(RequestContext requestContext) {
        return TpmSystemState.of(requestContext).listSystemTypes();
    }

    /**
     * The system types as a JSON array of objects, each with its "id".
     */
    public String getAllSystemTypesAsRawPayload(RequestContext requestContext) {
        return TpmSystemState.of(requestContext).getSystemTypesPayload();
    }

    /**
     * Returns the id of the new system type.
     */
    public String createSystemType(RequestContext requestContext, CreateSystemTypeRequest request) {
        return TpmSystemState.of(requestContext).createSystemType(request);
    }

    public List<TypeSystem> getAllTypeSystems(RequestContext requestContext) {
        return TpmSystemState.of(requestContext).listTypeSystems();
    }

    public List<TypeSystemVersion> getTypeSystemVersions(RequestContext requestContext, String typeSystemId) {
        return TpmSystemState.of(requestContext).listTypeSystemVersions(typeSystemId);
    }

    public List<Product> getAllProducts(RequestContext requestContext) {
        return TpmSystemState.of(requestContext).listProducts();
    }

    public List<Adapter> getSenderAdapters(RequestContext requestContext) {
        return TpmSystemState.of(requestContext).listAdapters(true);
    }

    public List<Adapter> getReceiverAdapters(RequestContext requestContext) {
        return TpmSystemState.of(requestContext).listAdapters(false);
    }
}
