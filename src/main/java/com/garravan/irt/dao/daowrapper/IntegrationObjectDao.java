/*
 * Looks up integration objects by criteria. On request it fills their test and recording
 * configurations from stored configuration entries and counts their test cases. Every criteria
 * search runs through the private search method, which returns nothing for a list that is empty
 * but not null, queries once when ids are null, and otherwise feeds the ids part by part on a
 * copied criteria object. Configuration payloads are read in one pass per kind and keyed by entry
 * id. They are unzipped when flagged and decoded as UTF-8 before IntegrationObject deserializes
 * them.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.commons.ZipUtils;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.dao.IntegrationObjectMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Searches split long id lists into parts; the test and recording configurations (stored as
 * configuration store entries) are read and deserialized when the criteria ask for them.
 */
@Component
@DaoComponent
public class IntegrationObjectDao extends AbstractDao<IntegrationObjectMapper> {

    public IntegrationObjectDao(IntegrationObjectMapper mapper,
                                @Qualifier("batchIntegrationObjectMapper") IntegrationObjectMapper batchMapper,
                                SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * The batch flag comes from isBatchContext rather than from the caller.
     */
    public List<IntegrationObject> searchByCriteria(IntegrationObjectSearchCriteria criteria) {
        return searchByCriteria(criteria, isBatchContext());
    }

    /**
     * With object data only when the criteria ask for it.
     */
    public List<IntegrationObject> searchByCriteria(IntegrationObjectSearchCriteria criteria, boolean batch) {
        // One mapper is taken up front and both method references are bound to it, so every part
        // of a split search runs on the same mapper.
        IntegrationObjectMapper mapper = getMapperWithCurrentContext(batch);
        return search(criteria, batch, criteria.isInitObjectData() ? mapper::searchByCriteria : mapper::selectWithoutObjectDataByCriteria);
    }

    public List<IntegrationObject> selectWithoutObjectDataByCriteria(IntegrationObjectSearchCriteria criteria, boolean batch) {
        return search(criteria, batch, getMapperWithCurrentContext(batch)::selectWithoutObjectDataByCriteria);
    }

    /**
     * These variants differ only in the mapper statement. Empty-list handling, splitting and
     * configuration loading are all shared through search.
     */
    public List<IntegrationObject> selectHcpObjectsByCriteria(IntegrationObjectSearchCriteria criteria, boolean batch) {
        return search(criteria, batch, getMapperWithCurrentContext(batch)::selectHcpObjectsByCriteria);
    }

    public List<IntegrationObject> selectProObjectsByCriteria(IntegrationObjectSearchCriteria criteria, boolean batch) {
        return search(criteria, batch, getMapperWithCurrentContext(batch)::selectProObjectsByCriteria);
    }

    public IntegrationObject selectIntegrationObjectById(String id) {
        return getMapperWithCurrentContext().selectByIdAndOrganizationId(id, null);
    }

    public IntegrationObject selectIntegrationObjectByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().selectByIdAndOrganizationId(id, organizationId);
    }

    public String getOrganizationIdByIntegrationObjectId(String id, boolean batch) {
        return getMapperWithCurrentContext(batch).getOrganizationIdByIntegrationObjectId(id);
    }

    public int update(IntegrationObject integrationObject, boolean batch) {
        return getMapperWithCurrentContext(batch).update(integrationObject);
    }

    public int deleteByIds(List<String> ids, boolean batch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batch)::deleteByIds);
    }

    public int deleteLinkToTestCaseByTestObjectIds(List<String> ids, boolean batch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batch)::deleteLinkToTestCaseByTestObjectIds);
    }

    /**
     * Sets the test configuration of each object from its stored entry; objects without one keep
     * theirs.
     */
    public void initTestConfiguration(List<IntegrationObject> integrationObjects, String organizationId, boolean batch) {
        // All objects are served by one lookup. Ids are collected with nulls dropped and
        // duplicates merged, so ten objects sharing two configurations look up just two ids.
        Map<String, String> payloads = selectConfigurationPayloads(integrationObjects, IntegrationObject::getTestConfigurationId, batch);
        for (IntegrationObject integrationObject : integrationObjects) {
            String payload = payloads.get(integrationObject.getTestConfigurationId());
            if (payload != null) {
                integrationObject.setTestConfiguration(IntegrationObject.deserializeTestConfiguration(payload));
            }
        }
    }

    /**
     * This is the same pass as initTestConfiguration, keyed by the recording configuration id and
     * using the recording deserializer.
     */
    public void initRecordingConfiguration(List<IntegrationObject> integrationObjects, String organizationId, boolean batch) {
        Map<String, String> payloads = selectConfigurationPayloads(integrationObjects, IntegrationObject::getRecordingConfigurationId, batch);
        for (IntegrationObject integrationObject : integrationObjects) {
            String payload = payloads.get(integrationObject.getRecordingConfigurationId());
            if (payload != null) {
                integrationObject.setRecordingConfiguration(IntegrationObject.deserializeRecordingConfiguration(payload));
            }
        }
    }

    /**
     * Fills the number of test cases recorded on each object.
     */
    public void setCountersForIntegrationObjects(List<IntegrationObject> integrationObjects, boolean batch) {
        List<Counter> counters = selectInParts(
            integrationObjects.stream().map(IntegrationObject::getId).toList(),
            getMapperWithCurrentContext(batch)::selectTestCasesCountByIntegrationObjectIds
        );
        // Counter.toMap turns the counter rows into an id-to-count map.
        Map<String, Integer> counts = Counter.toMap(counters);
        // Objects with no counter row get 0, so every object in the list gets a count.
        integrationObjects.forEach(integrationObject -> integrationObject.setAgentTestCasesCount(counts.getOrDefault(integrationObject.getId(), 0)));
    }

    private List<IntegrationObject> search(IntegrationObjectSearchCriteria criteria, boolean batch,
                                           Function<IntegrationObjectSearchCriteria, List<IntegrationObject>> method) {
        List<IntegrationObject> integrationObjects;
        List<String> ids = criteria.getIntegrationObjectIds();
        // This check comes first, so a hash list that is empty while ids are null still returns no
        // results without a query.
        if (isEmptyButNotNull(ids) || isEmptyButNotNull(criteria.getIntegrationObjectHashes())) {
            // an empty list matches nothing
            integrationObjects = new ArrayList<>();
        } else if (ids == null) {
            // With null ids, one query runs with the criteria as given, hashes included.
            integrationObjects = method.apply(criteria);
        } else {
            // parts go through a copy, so the caller's criteria keep their list
            integrationObjects = new ArrayList<>();
            IntegrationObjectSearchCriteria partialCriteria = copy(criteria);
            // The hashes count toward the total although only the ids are split. For example, 1500
            // ids and 800 hashes give 2300, which performPartialOperation receives with the id
            // list.
            int numberOfElementsInAllLists = ids.size() + CollectionUtils.size(criteria.getIntegrationObjectHashes());
            // Every part reuses the one partialCriteria, overwrites its ids, and appends that
            // part's rows to the shared result list.
            performPartialOperation(numberOfElementsInAllLists, ids, partialIds -> {
                partialCriteria.setIntegrationObjectIds(partialIds);
                integrationObjects.addAll(method.apply(partialCriteria));
            });
        }
        // Configurations load once, after all parts, over the combined list rather than per part.
        if (criteria.isInitTestConfiguration()) {
            initTestConfiguration(integrationObjects, criteria.getOrganizationId(), batch);
        }
        if (criteria.isInitRecordingConfiguration()) {
            initRecordingConfiguration(integrationObjects, criteria.getOrganizationId(), batch);
        }
        return integrationObjects;
    }

    private Map<String, String> selectConfigurationPayloads(List<IntegrationObject> integrationObjects,
                                                            Function<IntegrationObject, String> idGetter, boolean batch) {
        // For example, ids [a, null, a, b] become [a, b] before any query.
        List<String> ids = integrationObjects.stream().map(idGetter).filter(Objects::nonNull).distinct().toList();
        Map<String, String> payloads = new HashMap<>();
        // Each callback run adds the entries of one id part to the same payloads map.
        applyMethodWithStringCollectionArgumentAndThatReturnVoid(ids, partialIds -> {
            for (ExternalConfigurationStoreEntry entry : getMapperWithCurrentContext(batch).selectConfigurationEntriesByIds(partialIds)) {
                byte[] payload;
                try {
                    // Only compressed entries that have a payload are unzipped. A null payload
                    // stays null whatever the flag says, and an uncompressed one is used as
                    // stored.
                    payload = entry.isCompressed() && entry.getPayload() != null ? ZipUtils.decompress(entry.getPayload()) : entry.getPayload();
                } catch (IOException ex) {
                    // A failed unzip ends the whole load unchecked, and no payloads are returned.
                    throw new UncheckedIOException(ex);
                }
                // Entries without a payload stay out of the map, so their objects keep their
                // current configuration.
                if (payload != null) {
                    payloads.put(entry.getId(), new String(payload, StandardCharsets.UTF_8));
                }
            }
        });
        return payloads;
    }

    /**
     * Builds new criteria from the caller's filter values; the id and hash list objects are the
     * caller's own. The init flags are read from the original in search, so this builder chain
     * does not set them.
     */
    private static IntegrationObjectSearchCriteria copy(IntegrationObjectSearchCriteria criteria) {
        IntegrationObjectSearchCriteria copy = IntegrationObjectSearchCriteria.builder(criteria.getOrganizationId())
            .agentId(criteria.getAgentId())
            .integrationObjectIds(criteria.getIntegrationObjectIds())
            .integrationObjectHashes(criteria.getIntegrationObjectHashes())
            .trackedObjectGroupIds(criteria.getTrackedObjectGroupIds())
            .objectType(criteria.getObjectType())
            .minTestCaseCount(criteria.getMinTestCaseCount())
            .deleted(criteria.getDeleted())
            .header(criteria.getHeader())
            .scenarioIds(criteria.getScenarioIds())
            .build();
        copy.setTechnicalName(criteria.getTechnicalName());
        return copy;
    }
}
