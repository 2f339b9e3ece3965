/*
 * Finds the latest tracked iFlows behind a CPI integration object and attaches each iFlow's
 * configuration object before the result is returned. getIflowTrackedObjectsMap collects the
 * technical names of the integration object's own, sender and chained iFlows, then loads their
 * latest tracked versions in one query. It passes those versions to initCpiIflowConfiguration,
 * which loads their parent-to-child links and linked children. It picks each iFlow's configuration
 * and hands the choice to the model initialization service.
 */
package com.garravan.irt.changetracking;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.facade.TrackedObjectsUtilsServiceFacade;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Looks up the tracked objects behind integration objects and completes them with what is stored
 * beside them.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectsUtilsService implements TrackedObjectsUtilsServiceFacade {

    /**
     * Every read goes through this DAO, and the batchMode flag of each public method is passed on
     * to it unchanged.
     */
    private final TrackedObjectDao trackedObjectDao;
    /**
     * Receives the chosen configurations, so the iFlows are only fully set up once its
     * initCpiIflowConfiguration has run.
     */
    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;

    /**
     * The latest tracked iFlows of a CPI integration object by technical name: its own iFlow and,
     * for a chain, the sender and chained iFlows, each with its iFlow configuration. Names that are
     * not tracked yet are missing from the map.
     */
    public Map<String, TrackedObject> getIflowTrackedObjectsMap(IntegrationObject integrationObject, boolean batchMode) {
        CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getCpiIntegrationObjectData();
        // Integration objects without CPI data have no iFlows, so they get an empty map and no
        // query runs.
        if (cpiIntegrationObjectData == null) {
            return Collections.emptyMap();
        }
        // The set removes duplicates, so an iFlow that is both the own and the sender iFlow is
        // queried once; insertion order follows own, sender, then chained.
        Set<String> iflowTechnicalNames = new LinkedHashSet<>();
        iflowTechnicalNames.add(cpiIntegrationObjectData.getTechnicalName());
        CpiIntegrationObjectData.AdditionalData additionalData = cpiIntegrationObjectData.getDeserializedAdditionalData();
        if (additionalData.getSenderIFlow() != null) {
            iflowTechnicalNames.add(additionalData.getSenderIFlow().getTechnicalName());
        }
        additionalData.getChainedIFlows().stream().map(CpiObjectShortInfo::getTechnicalName).forEach(iflowTechnicalNames::add);
        // Any of these objects may lack a technical name, and a null must not reach the name
        // filter of the query.
        iflowTechnicalNames.remove(null);
        // With no names left, an empty map is returned rather than running a query whose name
        // filter is empty.
        if (iflowTechnicalNames.isEmpty()) {
            return Collections.emptyMap();
        }

        List<TrackedObject> iflows = trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(integrationObject.getOrganizationId())
                .agentId(integrationObject.getAgentId())
                .objectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW))
                .objectNames(new ArrayList<>(iflowTechnicalNames))
                .isLastObjects(true)
                .build(),
            batchMode
        );
        // Runs before the map is built, so every returned iFlow already carries its configuration.
        initCpiIflowConfiguration(iflows, integrationObject.getAgentId(), integrationObject.getOrganizationId(), batchMode);
        // If two latest objects share a name, the first one in query order is kept.
        return iflows.stream().collect(Collectors.toMap(TrackedObject::getName, Function.identity(), (first, second) -> first));
    }

    /**
     * The configuration of an iFlow is the object holding its externalized parameters: one of its
     * linked children, else the iFlow itself when it holds them.
     */
    @Override
    public void initCpiIflowConfiguration(List<TrackedObject> cpiIflows, String agentId, String organizationId, boolean batchMode) {
        // An empty list means no links are read and the initialization service is never called.
        if (cpiIflows.isEmpty()) {
            return;
        }
        List<String> iflowIds = cpiIflows.stream().map(TrackedObject::getId).collect(Collectors.toList());
        List<TrackedObjectToTrackedObjectLink> links = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByParentIds(iflowIds, batchMode);
        Map<String, TrackedObject> children = new HashMap<>();
        if (!links.isEmpty()) {
            TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
            criteria.setAgentId(agentId);
            // Children are fetched in one query; distinct() keeps a child shared by several iFlows
            // from being requested twice.
            criteria.setTrackedObjectIds(links.stream().map(TrackedObjectToTrackedObjectLink::getChildId).distinct().collect(Collectors.toList()));
            trackedObjectDao.searchByCriteria(criteria, batchMode).forEach(child -> children.put(child.getId(), child));
        }

        Map<String, String> iflowIdToConfigurationExternalId = new HashMap<>();
        Map<String, TrackedObject> configurationsMap = new HashMap<>();
        for (TrackedObject iflow : cpiIflows) {
            // The first linked child that has external configurations wins; only when none has
            // them is the iFlow itself used, and only if it has them; otherwise the iFlow gets no
            // entry.
            TrackedObject configuration = links.stream()
                .filter(link -> iflow.getId().equals(link.getParentId()))
                .map(link -> children.get(link.getChildId()))
                .filter(child -> child != null && child.getDeserializedAdditionalData().getExternalConfigurations() != null)
                .findFirst()
                .orElse(iflow.getDeserializedAdditionalData().getExternalConfigurations() != null ? iflow : null);
            if (configuration != null) {
                // The key is the external id, or the tracked object id when the external id is
                // blank; for example, external id "" and id "42" give key "42". Two iFlows sharing
                // one configuration map to the same key and one entry.
                String key = StringUtils.defaultIfBlank(configuration.getExternalId(), configuration.getId());
                iflowIdToConfigurationExternalId.put(iflow.getId(), key);
                configurationsMap.put(key, configuration);
            }
        }
        trackedObjectModelInitializationService.initCpiIflowConfiguration(cpiIflows, iflowIdToConfigurationExternalId, configurationsMap);
    }
}
