/*
 * For one organization, turns each landscape's legacy replacementStrategyParameters array, read
 * from the raw additional-data JSON, into a list of ReplacementRule objects of type SUBSTRING.
 * Each map in the array becomes one rule's parameters, and the list replaces replacementRules in
 * the landscape's deserialized data before it is saved. Landscapes where the key is missing, is
 * not an array or is empty are not updated. Malformed JSON stops processing with a
 * RuntimeException that names the landscape.
 */
package com.garravan.irt.dao.migration.v2510;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.util.ReplacementRule;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Slf4j
@Service
public class InitializeReplacementRules extends DataMigration {

    private static final String PROPERTY_NAME = "replacementRulesInitialized";

    private final LandscapeDao landscapeDao;
    private final ObjectMapper objectMapper;

    public InitializeReplacementRules(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}")
        String deploymentType,
        LandscapeDao landscapeDao,
        ObjectMapper objectMapper
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.landscapeDao = landscapeDao;
        this.objectMapper = objectMapper;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);
        for (Landscape landscape : landscapes) {
            String additionalData = landscape.getAdditionalData();
            // The legacy key is read from the raw JSON string, and the landscape name is passed
            // only for the error message.
            List<Map<String, String>> replacementStrategyParametersMaps = extractReplacementStrategyParameters(additionalData, landscape.getName());
            // A null result means the key is missing or not an array. An empty array is skipped as
            // well, so these landscapes are never updated.
            if (replacementStrategyParametersMaps != null && !replacementStrategyParametersMaps.isEmpty()) {
                List<ReplacementRule> replacementRules = new ArrayList<>();
                for (Map<String, String> replacementStrategyParametersMap : replacementStrategyParametersMaps) {
                    // One rule is created per parameter map, in array order; two maps give two
                    // SUBSTRING rules in the same order.
                    ReplacementRule replacementRule = ReplacementRule.builder()
                        .ruleType(ReplacementRule.ReplacementRuleType.SUBSTRING)
                        .build();
                    // The parsed map is passed as the rule's parameters without any change to its
                    // keys or values.
                    replacementRule.setParameters(replacementStrategyParametersMap);
                    replacementRules.add(replacementRule);
                }
                // Replaces any replacement rules already in the deserialized data instead of
                // appending to them.
                landscape.getDeserializedAdditionalData().setReplacementRules(replacementRules);
                // Serializes before the update so that the saved additional data contains the new
                // rules.
                landscape.serializeAdditionalData();
                landscapeDao.update(landscape, batchMode);
            }
        }
        // This message is logged even when no landscape was changed.
        log.info("replacementStrategyParameters of landscapes were changed by ReplacementRule class with default rule type 'SUBSTRING'");
    }

    /**
     * Returns the legacy array as a list of string maps, or null when the array is missing or has
     * the wrong type.
     */
    private List<Map<String, String>> extractReplacementStrategyParameters(String jsonString, String landscapeName) {
        try {
            JsonNode root = objectMapper.readTree(jsonString);
            // JsonNode.get returns null for a missing key, and also when the root is not a JSON
            // object, so both cases return null below.
            JsonNode replacementStrategyParametersNode = root.get("replacementStrategyParameters");

            if (replacementStrategyParametersNode == null || !replacementStrategyParametersNode.isArray()) {
                return null;
            }

            // The target type is inferred from the return type as a list of string-to-string maps.
            // Conversion failures surface as Jackson's IllegalArgumentException, which this catch
            // block does not handle.
            return objectMapper.convertValue(
                replacementStrategyParametersNode,
                new TypeReference<>() {}
            );
        } catch (IOException e) {
            // Malformed JSON is rethrown unchecked with the landscape name, and the exception
            // propagates out of processForOrganization.
            throw new RuntimeException(String.format("Can't read replacementStrategyParameters of landscape: %s", landscapeName), e);
        }
    }
}
