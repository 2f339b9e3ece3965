/*
 * Fetches the favorite API packages from a hub catalog whose base address is the agent's system
 * key, signing in as the agent's user. One GET returns an OData JSON envelope. The injected mapper
 * converts the entries under d.results into ApiPackage objects.
 */
package com.garravan.irt.sapapihub.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.sapapihub.dto.ApiPackage;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

/**
 * Reads the catalog of the SAP API Business Hub that an agent (platform API_HUB) points at, with the
 * agent's user (basic authentication).
 */
@Component
public class SapApiHubClient {

    /**
     * OData query appended to the system key. The filter keeps only packages flagged as favorites,
     * and $format=json makes the service answer in JSON, which the JsonNode body type needs.
     */
    private static final String FAVORITE_PACKAGES_PATH = "/odata/1.0/catalog.svc/ContentEntities.ContentPackages?$filter=Favorite eq true&$format=json";

    private final HttpClientsFactory httpClientsFactory;
    private final ObjectMapper jsonObjectMapper;

    public SapApiHubClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory,
                           @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper) {
        this.httpClientsFactory = httpClientsFactory;
        this.jsonObjectMapper = jsonObjectMapper;
    }

    /**
     * The API packages the agent's user marked as favorites; a failed call throws the HTTP error.
     */
    public List<ApiPackage> getFavoritesPackages(RequestContext requestContext) {
        HttpHeaders headers = new HttpHeaders();
        // Credentials go in a Basic Authorization header built fresh for each call; nothing is
        // kept between calls.
        headers.setBasicAuth(requestContext.getUsername(), requestContext.getPassword());
        JsonNode answer = httpClientsFactory.createRestTemplate(false).exchange(requestContext.getSystemKey() + FAVORITE_PACKAGES_PATH,
            HttpMethod.GET, new HttpEntity<>(headers), JsonNode.class).getBody();
        // path returns a missing node rather than null when d or results is absent. Arrays.asList
        // wraps the converted array, so the returned list is fixed-size.
        return Arrays.asList(jsonObjectMapper.convertValue(answer.path("d").path("results"), ApiPackage[].class));
    }
}
