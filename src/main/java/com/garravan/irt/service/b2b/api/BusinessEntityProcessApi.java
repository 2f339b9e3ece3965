/*
 * Entry points that start business-entity creation processes, each taking a typed request and
 * returning a string.
 */
package com.garravan.irt.service.b2b.api;

public interface BusinessEntityProcessApi {

    String createBusinessEntity(CreateBusinessEntityWithComponentsRequest request);

    String createCommunications(CreateCommunicationsBusinessEntityRequest request);
}
