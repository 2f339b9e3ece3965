/*
 * Reads composite landscapes from the DAO and fills each one with its landscapes, which are loaded
 * with agents through LandscapeSearchService and ordered along the transport chain. Name and
 * platform filters run in memory before the landscapes are loaded. The archived filter runs
 * afterwards, since archive state is read from the first ordered landscape. Lookup by id throws
 * ObjectNotFoundException when nothing is found.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.landscape.dto.request.SearchCompositeLandscapesRequest;
import com.garravan.irt.framework.util.DomainService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads composite landscapes with their landscapes (items and agents loaded) in transport order.
 */
@DomainService
@RequiredArgsConstructor
public class CompositeLandscapeSearchService {

    private final LandscapeDao landscapeDao;
    private final LandscapeSearchService landscapeSearchService;

    /**
     * Archived ones only when the request asks for them.
     */
    public List<CompositeLandscape> searchCompositeLandscapes(SearchCompositeLandscapesRequest request, String organizationId, boolean batchMode) {
        // A null id asks the DAO for all composite landscapes of the organization. Names match as
        // case-insensitive substrings, and a blank name or a null platform turns that filter off.
        List<CompositeLandscape> compositeLandscapes = landscapeDao.selectCompositeLandscapes(null, organizationId, batchMode).stream()
            .filter(compositeLandscape -> StringUtils.isBlank(request.getName()) || StringUtils.containsIgnoreCase(compositeLandscape.getName(), request.getName()))
            .filter(compositeLandscape -> request.getPlatform() == null || request.getPlatform() == compositeLandscape.getPlatform())
            .toList();
        // Must run before the archived filter, which reads the landscapes set here.
        initLandscapes(compositeLandscapes, organizationId, batchMode);
        return compositeLandscapes.stream()
            .filter(compositeLandscape -> request.isIncludeArchived() || !isArchived(compositeLandscape))
            .collect(Collectors.toList());
    }

    public CompositeLandscape getCompositeLandscapeById(String id, String organizationId, boolean batchMode) {
        List<CompositeLandscape> found = landscapeDao.selectCompositeLandscapes(id, organizationId, batchMode);
        if (found.isEmpty()) {
            throw new ObjectNotFoundException(String.format("Composite landscape %s is not found", id));
        }
        initLandscapes(found, organizationId, batchMode);
        // If the DAO yields several rows, only the first is returned.
        return found.get(0);
    }

    public static boolean isArchived(CompositeLandscape compositeLandscape) {
        // A composite landscape counts as archived when its first landscape in chain order is
        // archived; one without landscapes never counts as archived.
        return !compositeLandscape.getLandscapes().isEmpty()
            && compositeLandscape.getLandscapes().get(0).getDeserializedAdditionalData().isArchived();
    }

    /**
     * The landscapes of each composite landscape, ordered along the chain: the first is the one
     * whose source system is no other one's target.
     */
    private void initLandscapes(List<CompositeLandscape> compositeLandscapes, String organizationId, boolean batchMode) {
        if (compositeLandscapes.isEmpty()) {
            return;
        }
        // One query loads every composite-bound landscape of the organization, whatever list was
        // requested, and groups them by composite id; a composite with no landscapes gets an empty
        // list.
        Map<String, List<Landscape>> compositeLandscapeIdToLandscapes = landscapeSearchService.searchByCriteria(
            LandscapeSearchCriteria.builder(organizationId).compositeLandscapeIdIsNotEmpty(true).initAgentProperties(true).build(), batchMode
        ).stream().collect(Collectors.groupingBy(Landscape::getCompositeLandscapeId));
        for (CompositeLandscape compositeLandscape : compositeLandscapes) {
            compositeLandscape.setLandscapes(orderAlongTheChain(compositeLandscapeIdToLandscapes.getOrDefault(compositeLandscape.getId(), List.of())));
        }
    }

    private static List<Landscape> orderAlongTheChain(List<Landscape> landscapes) {
        List<Landscape> remaining = new ArrayList<>(landscapes);
        List<Landscape> ordered = new ArrayList<>();
        // The start is the first agent of a landscape whose first agent is no other landscape's
        // last agent. Example: A [x, y] and B [y, z] give start x, because y is both B's first
        // agent and A's last. When no landscape qualifies, the start is null.
        String nextSourceAgentId = remaining.stream()
            .filter(landscape -> remaining.stream().noneMatch(other -> lastAgentId(other).equals(firstAgentId(landscape)) && other != landscape))
            .map(CompositeLandscapeSearchService::firstAgentId)
            .findFirst().orElse(null);
        while (!remaining.isEmpty()) {
            String sourceAgentId = nextSourceAgentId;
            // Takes the landscape that starts where the previous one ended. When none does (null
            // start, a cycle or a gap), it falls back to the first remaining landscape, so each
            // pass removes one landscape and the loop ends.
            Landscape next = remaining.stream().filter(landscape -> firstAgentId(landscape).equals(sourceAgentId)).findFirst().orElse(remaining.get(0));
            remaining.remove(next);
            ordered.add(next);
            nextSourceAgentId = lastAgentId(next);
        }
        return ordered;
    }

    private static String firstAgentId(Landscape landscape) {
        // Missing items or agent ids become an empty string, so the equals calls above never meet
        // null.
        return landscape.getLandscapeItems().isEmpty() ? "" : StringUtils.defaultString(landscape.getLandscapeItems().get(0).getAgentId());
    }

    private static String lastAgentId(Landscape landscape) {
        List<LandscapeItem> items = landscape.getLandscapeItems();
        return items.isEmpty() ? "" : StringUtils.defaultString(items.get(items.size() - 1).getAgentId());
    }
}
