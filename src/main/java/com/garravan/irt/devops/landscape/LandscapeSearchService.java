/*
 * Loads landscapes from the DAO and can attach agent objects to their items with a single agent
 * query per call. For one landscape that belongs to a composite landscape, it also loads the other
 * landscapes of that composite landscape. It links them into successor and predecessor lists by
 * matching agents, so the returned landscape carries its neighbours as objects.
 */
package com.garravan.irt.devops.landscape;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Reads landscapes with their items; on request the items' agents and, for landscapes of a
 * composite landscape, the chain of successors and predecessors.
 */
@Service
@RequiredArgsConstructor
public class LandscapeSearchService {

    private final LandscapeDao landscapeDao;
    private final AgentDao agentDao;

    public List<Landscape> searchByCriteria(LandscapeSearchCriteria criteria, boolean batchMode) {
        List<Landscape> landscapes = landscapeDao.searchByCriteria(criteria, batchMode);
        // Agents are attached only when the criteria ask for it; otherwise the items' agent fields
        // are left as loaded.
        if (criteria.isInitAgentProperties()) {
            initAgents(landscapes, criteria.getOrganizationId(), batchMode);
        }
        return landscapes;
    }

    public Landscape getLandscapeByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(id, organizationId, batchMode);
        if (landscape == null) {
            // Unlike the DAO lookup, this never returns null: a missing landscape throws.
            throw new ApplicationException(String.format("Landscape %s is not found", id));
        }
        return landscape;
    }

    /**
     * Outside a composite landscape the landscape has no neighbours. Inside one, a landscape whose
     * first system is another one's last system is that one's successor; the links cover the whole
     * chain.
     */
    public Landscape getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(String id, String organizationId, boolean initAgentProperties, boolean batchMode) {
        Landscape landscape = getLandscapeByIdAndOrganizationId(id, organizationId, batchMode);
        List<Landscape> chain = new ArrayList<>(List.of(landscape));
        if (landscape.getCompositeLandscapeId() != null) {
            // Every landscape of the organization that has any composite landscape is loaded, then
            // filtered in memory to the same composite landscape; the landscape itself is excluded
            // by equals.
            landscapeDao.searchByCriteria(LandscapeSearchCriteria.builder(organizationId).compositeLandscapeIdIsNotEmpty(true).build(), batchMode).stream()
                .filter(other -> landscape.getCompositeLandscapeId().equals(other.getCompositeLandscapeId()) && !landscape.equals(other))
                .forEach(chain::add);
        }
        // Every landscape of the chain gets fresh lists, so links from an earlier call on the same
        // objects don't pile up, and the adds below never meet a null list.
        for (Landscape current : chain) {
            current.setSuccessors(new ArrayList<>());
            current.setPredecessors(new ArrayList<>());
        }
        for (Landscape current : chain) {
            String lastAgentId = lastAgentId(current);
            for (Landscape other : chain) {
                // Identity, not equals, prevents self-links, and a null last agent never links.
                // Example: A with items [a1, a2] and B with [a2, a3] give A.successors=[B] and
                // B.predecessors=[A].
                if (current != other && lastAgentId != null && lastAgentId.equals(firstAgentId(other))) {
                    current.getSuccessors().add(other);
                    other.getPredecessors().add(current);
                }
            }
        }
        if (initAgentProperties) {
            // Agents are attached for the whole chain, so the neighbours reached through the links
            // carry them too.
            initAgents(chain, organizationId, batchMode);
        }
        return landscape;
    }

    private void initAgents(List<Landscape> landscapes, String organizationId, boolean batchMode) {
        // Collects the distinct non-null agent ids of all items so that one agent query serves
        // every landscape; with no ids the DAO is not called and the items are left untouched.
        List<LandscapeItem> items = landscapes.stream().flatMap(landscape -> landscape.getLandscapeItems().stream()).toList();
        List<String> agentIds = items.stream().map(LandscapeItem::getAgentId).filter(Objects::nonNull).distinct().toList();
        if (agentIds.isEmpty()) {
            return;
        }
        Map<String, Agent> idToAgent = Utils.buildIdToObjectMap(
            agentDao.searchByCriteria(AgentSearchCriteria.builder(organizationId).agentIds(agentIds).build(), batchMode), Agent::getId
        );
        // An item whose agent id matches no returned agent gets null.
        items.forEach(item -> item.setAgent(idToAgent.get(item.getAgentId())));
    }

    private static String firstAgentId(Landscape landscape) {
        // Returns null for a landscape without items; the linking loop then makes no link for it.
        return CollectionUtils.isEmpty(landscape.getLandscapeItems()) ? null : landscape.getLandscapeItems().get(0).getAgentId();
    }

    private static String lastAgentId(Landscape landscape) {
        List<LandscapeItem> items = landscape.getLandscapeItems();
        return CollectionUtils.isEmpty(items) ? null : items.get(items.size() - 1).getAgentId();
    }
}
