/*
 * Manages a composite landscape as a composite record plus the landscapes built under it, working
 * through LandscapeDao, LandscapeService and LandscapeValidator. Creation validates the request,
 * inserts the composite record, then builds and creates each landscape. Updating and archiving
 * load the composite through CompositeLandscapeSearchService and rewrite every landscape in it.
 * validateSettings and applySettings are shared by create and update, which is why the update
 * request is passed where a create request is expected. Create, update and archive each run in one
 * transaction.
 */
package com.garravan.irt.devops.landscape;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeSearchService;
import com.garravan.irt.devops.landscape.domain.LandscapeValidator;
import com.garravan.irt.devops.landscape.dto.request.CreateCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.GenerateDefaultParameterMappingRulesForCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.UpdateCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.response.CreateCompositeLandscapeResponse;
import com.garravan.irt.devops.landscape.dto.response.UpdateCompositeLandscapeResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates, updates and archives composite landscapes. A binary composite landscape is a chain of
 * landscapes of two systems each; any other is one landscape of all its systems.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CompositeLandscapeManagementService {

    private final LandscapeDao landscapeDao;
    private final AgentDao agentDao;
    private final LandscapeService landscapeService;
    private final LandscapeValidator landscapeValidator;
    private final CompositeLandscapeSearchService compositeLandscapeSearchService;

    /**
     * With validateSystems the systems must be agents of the organization on the landscape's
     * platform.
     */
    @Transactional
    public CreateCompositeLandscapeResponse createCompositeLandscape(CreateCompositeLandscapeRequest request, boolean validateSystems) {
        String organizationId = request.getOrganizationId();
        // Fewer than two systems is refused, which also guarantees that agents.get(0) below
        // exists.
        if (StringUtils.isBlank(request.getName()) || request.getSystems().size() < 2) {
            throw new ApplicationException("A composite landscape needs a name and at least two systems");
        }
        if (!Platform.getAvailablePlatformsForLandscape().contains(request.getPlatform())) {
            throw new ApplicationException(String.format("Landscapes can't be built for platform %s", request.getPlatform()));
        }
        // Name uniqueness is checked against every composite landscape of the organization by
        // exact, case-sensitive equality.
        boolean compositeNameIsTaken = landscapeDao.selectCompositeLandscapes(null, organizationId, false).stream()
            .anyMatch(existing -> existing.getName().equals(request.getName()));
        if (compositeNameIsTaken) {
            throw new ApplicationException(String.format("Composite landscape with name %s already exists. The name must be unique", request.getName()));
        }
        List<Agent> agents = new ArrayList<>();
        for (CreateCompositeLandscapeRequest.System system : request.getSystems()) {
            // Without validateSystems, an unknown agent id stays in the list as null.
            Agent agent = agentDao.getByIdAndOrganizationId(system.getAgentId(), organizationId, false);
            if (validateSystems && (agent == null || agent.getPlatform() != request.getPlatform())) {
                throw new ApplicationException(String.format("System %s is not an agent of platform %s", system.getAgentId(), request.getPlatform()));
            }
            agents.add(agent);
        }
        landscapeValidator.validateReplicationOption(request.isEnableReplication(), request.getPlatform(), request.isBinary(),
            request.getSystems().stream().map(CreateCompositeLandscapeRequest.System::getAgentId).toList());
        // Only the first system's agent supplies the system id for the name-rule check, and a null
        // agent there skips that check.
        validateSettings(request, agents.get(0) == null ? null : agents.get(0).getSystemId());

        CompositeLandscape compositeLandscape = new CompositeLandscape();
        // The id comes from the request, so the landscapes below can reference the composite
        // before anything is read back.
        compositeLandscape.setId(request.getNewCompositeLandscapeId());
        compositeLandscape.setName(request.getName());
        compositeLandscape.setOrganizationId(organizationId);
        compositeLandscape.setPlatform(request.getPlatform());
        landscapeDao.insertCompositeLandscape(compositeLandscape);

        List<CreateCompositeLandscapeRequest.System> systems = request.getSystems();
        // In binary mode there is one landscape per neighbouring pair, so n systems give n - 1
        // landscapes; otherwise there is a single landscape of all systems. Example: DEV, QA, PRD
        // in binary mode give subList(0, 2) and subList(1, 3), named "Name (DEV -> QA)" and "Name
        // (QA -> PRD)".
        int landscapesCount = request.isBinary() ? systems.size() - 1 : 1;
        for (int index = 0; index < landscapesCount; index++) {
            List<CreateCompositeLandscapeRequest.System> landscapeSystems = request.isBinary() ? systems.subList(index, index + 2) : systems;
            Landscape landscape = new Landscape();
            landscape.setName(request.isBinary()
                ? String.format("%s (%s -> %s)", request.getName(), landscapeSystems.get(0).getSystemDescription(), landscapeSystems.get(1).getSystemDescription())
                : request.getName());
            // Each landscape name is checked just before that landscape is built. A clash on a
            // later pair therefore throws after earlier landscapes and the composite record were
            // already written in this transaction.
            landscapeValidator.validateIfLandscapeAlreadyExists(landscape.getName(), organizationId, false);
            landscape.setOrganizationId(organizationId);
            landscape.setPlatform(request.getPlatform());
            landscape.setBinary(request.isBinary());
            landscape.setIdempotent(request.isIdempotent());
            landscape.setCompositeLandscapeId(compositeLandscape.getId());
            for (CreateCompositeLandscapeRequest.System system : landscapeSystems) {
                LandscapeItem landscapeItem = new LandscapeItem();
                landscapeItem.setAgentId(system.getAgentId());
                landscapeItem.setSystemDescription(system.getSystemDescription());
                // The system description serves both as the description and as the item
                // definition.
                landscapeItem.setLandscapeItemDefinition(system.getSystemDescription());
                // Per-system reviewer emails are copied into the item only when transport approval
                // is required; otherwise they are dropped.
                if (request.isRequireTransportApproval()) {
                    landscapeItem.getDeserializedAdditionalData().setReviewerEmails(new ArrayList<>(system.getReviewerEmails()));
                }
                landscape.getLandscapeItems().add(landscapeItem);
            }
            applySettings(landscape, request);
            landscapeService.createLandscape(landscape);
        }
        log.info("Composite landscape {} is created by {}", request.getName(), request.getRequestedBy());
        // The response is read back through the search service rather than built from the objects
        // created here.
        return new CreateCompositeLandscapeResponse(compositeLandscapeSearchService.getCompositeLandscapeById(compositeLandscape.getId(), organizationId, false));
    }

    /**
     * Name and settings anew; the systems stay as they are.
     */
    @Transactional
    public UpdateCompositeLandscapeResponse updateCompositeLandscape(UpdateCompositeLandscapeRequest request, boolean validateSystems) {
        String organizationId = request.getOrganizationId();
        CompositeLandscape compositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(request.getCompositeLandscapeId(), organizationId, false);
        // The composite record is written only when a non-blank name differs from the stored one,
        // and the landscapes keep their own names.
        if (StringUtils.isNotBlank(request.getName()) && !request.getName().equals(compositeLandscape.getName())) {
            compositeLandscape.setName(request.getName());
            landscapeDao.updateCompositeLandscape(compositeLandscape);
        }
        // The first item of the first landscape is taken as the source system. This requires at
        // least one landscape that has an item.
        Landscape firstLandscape = compositeLandscape.getLandscapes().get(0);
        LandscapeItem sourceItem = firstLandscape.getLandscapeItems().get(0);
        // Clearing the systems makes validateSettings skip its own replacement-rule check and
        // collect only the landscape-wide reviewers. The next line checks the replacement rules
        // against the stored source system instead.
        request.setSystems(List.of());
        landscapeValidator.validateReplacementStrategyParameters(request.getReplacementRules(), sourceItem.getSystemDescription());
        // Without validateSystems, or when the source item has no agent, the system id is null and
        // the name mapping rules go unchecked.
        validateSettings(request, validateSystems && sourceItem.getAgent() != null ? sourceItem.getAgent().getSystemId() : null);
        // Every landscape gets the same settings, including the same name mapping rules.
        for (Landscape landscape : compositeLandscape.getLandscapes()) {
            applySettings(landscape, request);
            landscapeService.updateLandscape(landscape);
        }
        log.info("Composite landscape {} is updated by {}", compositeLandscape.getName(), request.getRequestedBy());
        return new UpdateCompositeLandscapeResponse(compositeLandscapeSearchService.getCompositeLandscapeById(compositeLandscape.getId(), organizationId, false));
    }

    /**
     * Keeps the composite landscape and its history, records who archived it and when; archived
     * landscapes take no new tickets or transports.
     */
    @Transactional
    public void archiveLandscape(String compositeLandscapeId, String userName, String userEmail, String organizationId, boolean batchMode) {
        CompositeLandscape compositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(compositeLandscapeId, organizationId, batchMode);
        // Archiving an already archived composite landscape is refused.
        if (CompositeLandscapeSearchService.isArchived(compositeLandscape)) {
            throw new ApplicationException(String.format("Composite landscape %s is already archived", compositeLandscape.getName()));
        }
        // One timestamp is taken for all landscapes, so they carry identical archive times.
        Date now = new Date();
        for (Landscape landscape : compositeLandscape.getLandscapes()) {
            landscape.getDeserializedAdditionalData().setArchived(true);
            // The archiver is stored as "name (email)".
            landscape.getDeserializedAdditionalData().setArchivedBy(String.format("%s (%s)", userName, userEmail));
            landscape.getDeserializedAdditionalData().setArchivedAt(now);
            landscapeService.updateLandscape(landscape);
        }
        log.info("Composite landscape {} is archived by {}", compositeLandscape.getName(), userEmail);
    }

    /**
     * For each pair of neighbouring systems a rule that puts the next system's description where
     * the name holds the previous one's, e.g. "Orders_DEV" becomes "Orders_QA".
     */
    public List<ParameterMappingRules> generateDefaultParameterMappingRules(GenerateDefaultParameterMappingRulesForCompositeLandscapeRequest request) {
        List<ParameterMappingRules> rulesPerLandscape = new ArrayList<>();
        List<String> descriptions = request.getSystemDescriptions();
        // The loop stops one before the end, so n descriptions give n - 1 rule sets and fewer than
        // two give an empty list.
        for (int index = 0; index + 1 < descriptions.size(); index++) {
            ParameterMappingRules rules = new ParameterMappingRules();
            // Pattern.quote makes the previous description literal. The greedy first group makes
            // the match take its last occurrence, so "A_DEV_DEV" becomes "A_DEV_QA".
            rules.getRules().add(new ParameterMappingRules.Rule(
                String.format("(.*)%s(.*)", Pattern.quote(descriptions.get(index))),
                String.format("$1%s$2", descriptions.get(index + 1).replace("$", "\\$"))
            ));
            rulesPerLandscape.add(rules);
        }
        return rulesPerLandscape;
    }

    /**
     * Replacement rules are checked against the first system's description. The reviewers checked
     * are the landscape-wide list plus every system's own list.
     */
    private void validateSettings(CreateCompositeLandscapeRequest request, String sourceAgentSystemId) {
        if (!request.getSystems().isEmpty()) {
            landscapeValidator.validateReplacementStrategyParameters(request.getReplacementRules(), request.getSystems().get(0).getSystemDescription());
        }
        List<String> reviewers = new ArrayList<>(request.getTransportReviewerEmails());
        request.getSystems().forEach(system -> reviewers.addAll(system.getReviewerEmails()));
        landscapeValidator.validateTransportReviewers(request.isRestrictAccess(), request.isRequireTransportApproval(), reviewers, request.getLandscapeDeveloperEmails());
        landscapeValidator.validateTransportExecutors(request.isRestrictAccess(), request.isRestrictExecution(), request.getTransportExecutorEmails(), request.getLandscapeDeveloperEmails());
        landscapeValidator.validateTransportDenyingRules(request.getTransportDenyingRules());
        // Name mapping rules are checked only when they are present and a source system id is
        // known.
        if (request.getCommonObjectNameMappingRules() != null && sourceAgentSystemId != null) {
            landscapeValidator.validateTrackedObjectNameMappingRules(request.getCommonObjectNameMappingRules(), request.getOrganizationId(), sourceAgentSystemId, false);
        }
    }

    /**
     * Lists are copied into new lists for each landscape. Transport reviewers are kept only when
     * approval is required and are cleared otherwise.
     */
    private static void applySettings(Landscape landscape, CreateCompositeLandscapeRequest request) {
        landscape.setFetchExternalTicketsSendMessageRequestId(request.getFetchExternalTicketsSendMessageRequestId());
        Landscape.AdditionalData additionalData = landscape.getDeserializedAdditionalData();
        additionalData.setReplacementRules(new ArrayList<>(request.getReplacementRules()));
        additionalData.setTransportReviewerEmails(request.isRequireTransportApproval() ? new ArrayList<>(request.getTransportReviewerEmails()) : new ArrayList<>());
        additionalData.setRestrictExecution(request.isRestrictExecution());
        additionalData.setTransportExecutorEmails(new ArrayList<>(request.getTransportExecutorEmails()));
        additionalData.setEmailNotificationConfig(request.getEmailNotificationConfig());
        additionalData.setRestrictAccess(request.isRestrictAccess());
        additionalData.setLandscapeDeveloperEmails(new ArrayList<>(request.getLandscapeDeveloperEmails()));
        additionalData.setTransportDenyingRules(request.getTransportDenyingRules());
        additionalData.setCommonObjectNameMappingRules(request.getCommonObjectNameMappingRules());
    }
}
