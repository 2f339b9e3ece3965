package com.garravan.irt.common.model.util;

/**
 * Gives the web application id of an organization's license, sent along to the PI agent
 * component.
 */
@FunctionalInterface
public interface WebApplicationIdSupplier {

    String getWebApplicationId(String organizationId, boolean batchMode);
}
