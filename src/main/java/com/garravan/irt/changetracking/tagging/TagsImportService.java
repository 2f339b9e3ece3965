/*
 * Imports tags from a CSV payload for one agent and either previews or applies the result inside a
 * single transaction. The request is parsed and aggregated into TagToImport entries, object names
 * are rewritten by the mapping rules, and each listed object is looked up so its identifiers are
 * filled in place on the shared TagToImport objects. Existing tags named in the request are loaded
 * and rejected if any is technical. In preview mode counts and warnings are returned at once;
 * otherwise missing tags are created and attached to the resolved object groups. The counting and
 * warning helpers read the ids and not-found counts set during lookup, so the lookup must run
 * first.
 */
package com.garravan.irt.changetracking.tagging;

import com.garravan.irt.changetracking.tagging.dto.AggregateRequestDataPerTagResult;
import com.garravan.irt.changetracking.tagging.dto.ParseCsvPayloadResult;
import com.garravan.irt.changetracking.tagging.dto.TagToImport;
import com.garravan.irt.changetracking.tagging.dto.TagsImportObjectNameMappingRules;
import com.garravan.irt.changetracking.tagging.dto.TagsImportRequest;
import com.garravan.irt.changetracking.tagging.dto.TagsImportResponse;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.request.AttachTagsToTrackedObjectGroupsRequest;
import com.garravan.irt.common.dto.request.CreateTagRequest;
import com.garravan.irt.common.dto.request.CttObjectSearchRequest;
import com.garravan.irt.common.dto.request.DetachTagsFromTrackedObjectGroupsRequest;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.rest.request.TrackedObjectsRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Can be applied to import tags to the system from csv
 */
@Slf4j
@Service
public class TagsImportService {

    private final TagsImportRequestCsvPayloadParser tagsImportRequestCsvPayloadParser;
    private final TagsImportRequestDataAggregator tagsImportRequestDataAggregator;
    private final TagsImportObjectNameMappingRulesCsvPayloadParser tagsImportObjectNameMappingRulesCsvPayloadParser;
    private final TagService tagService;
    private final TrackedObjectDao trackedObjectDao;
    private final AgentDao agentDao;

    /**
     * Collaborators arrive through the constructor, so Spring supplies them and they stay fixed
     * for the service's life.
     */
    public TagsImportService(
        TagsImportRequestCsvPayloadParser tagsImportRequestCsvPayloadParser,
        TagsImportRequestDataAggregator tagsImportRequestDataAggregator,
        TagsImportObjectNameMappingRulesCsvPayloadParser tagsImportObjectNameMappingRulesCsvPayloadParser,
        TagService tagService,
        TrackedObjectDao trackedObjectDao,
        AgentDao agentDao
    ) {
        this.tagsImportRequestCsvPayloadParser = tagsImportRequestCsvPayloadParser;
        this.tagsImportRequestDataAggregator = tagsImportRequestDataAggregator;
        this.tagsImportObjectNameMappingRulesCsvPayloadParser = tagsImportObjectNameMappingRulesCsvPayloadParser;
        this.tagService = tagService;
        this.trackedObjectDao = trackedObjectDao;
        this.agentDao = agentDao;
    }

    /**
     * Runs in one transaction, so an IllegalArgumentException thrown midway (missing agent,
     * technical tags) rolls back any tags already created, attached or detached.
     */
    @Transactional
    public TagsImportResponse importTagsFromCsv(TagsImportRequest importRequest, String currentUserName) {
        log.debug("#importTagsFromCsv(TagsImportRequest importRequest, String currentUserName): {}, {}", importRequest, currentUserName);
        // Passed unchanged to every DAO and tag service call below, so this flow never runs in
        // batch mode.
        boolean batchMode = false;

        // Resolves the agent by organization, platform and system id and takes the first match;
        // its id later scopes the object search and the detach request.
        Agent agent = agentDao
            .searchByCriteria(
                AgentSearchCriteria
                    .builder(importRequest.getOrganizationId())
                    .platforms(Collections.singletonList(importRequest.getAgentPlatform()))
                    .agentSystemIds(Collections.singletonList(importRequest.getAgentSystemId()))
                    .build(),
                false
            ).stream().findFirst().orElseThrow(
                () -> new IllegalArgumentException(String.format("Agent with systemId=%s and platform=%s wasn't found", importRequest.getAgentSystemId(), importRequest.getAgentPlatform()))
            );

        // Parsing and aggregation produce the TagToImport list that every later step reads and
        // mutates.
        ParseCsvPayloadResult parseCsvPayloadResult = tagsImportRequestCsvPayloadParser.parseCsvPayload(importRequest);
        AggregateRequestDataPerTagResult aggregateRequestDataPerTagResult = tagsImportRequestDataAggregator.aggregateRequestDataPerTag(parseCsvPayloadResult, importRequest.getAgentPlatform());

        List<TagToImport> tagsToImport = aggregateRequestDataPerTagResult.getTagsToImport();

        // Mapping rules come from a separate payload and are applied before the lookup, so objects
        // are searched under their mapped names.
        TagsImportObjectNameMappingRules objectNameMappingRules = tagsImportObjectNameMappingRulesCsvPayloadParser.parseObjectNameMappingRules(importRequest.getObjectNameMappingRulesCsvPayload());
        objectNameMappingRules.mapObjectNames(tagsToImport);

        // A TreeSet keeps the not-found names sorted and removes repeats, so two missing objects
        // with the same name but different types show as one entry.
        Set<String> notFoundObjectsNames = validateObjectExistenceAndInitializeIdentifiers(tagsToImport, agent.getId(), importRequest.getOrganizationId(), batchMode).stream()
            .map(GeneralShortInfo::getName)
            .collect(Collectors.toCollection(TreeSet::new));

        List<Tag> existentTagsThatIncludedToImportRequest = getExistingTagsRelatedToImportRequest(tagsToImport, importRequest.getOrganizationId(), batchMode);

        // Runs before the preview check, so even a preview fails when the request names a
        // technical tag.
        validateTechnicalTagsPresence(existentTagsThatIncludedToImportRequest);

        log.debug("{} existent tags are included to the import request", existentTagsThatIncludedToImportRequest.size());

        // Preview returns before processImport, so nothing is created, detached or attached.
        if (importRequest.isPreviewMode()) {
            return TagsImportResponse
                .builder()
                .previewMode(true)
                .tagsToImport(tagsToImport)
                .totalCountOfUniqueTagsInRequest(tagsToImport.size())
                .totalCountOfUniqueObjectsInRequest(calculateTotalCountOfUniqueObjectsInRequest(tagsToImport))
                .notFoundObjects(notFoundObjectsNames)
                .countOfTagsWithNotFoundObjects(calculateCountOfTagsWithNotFoundObjects(tagsToImport))
                .warnings(prepareWarningsForNotFoundObjects(tagsToImport))
                .build();
        }

        TagsImportResult tagsImportResult = processImport(
            tagsToImport,
            existentTagsThatIncludedToImportRequest,
            importRequest.isOverwriteLinks(),
            agent.getId(),
            currentUserName,
            importRequest.getOrganizationId(),
            batchMode
        );

        // The errors list comes from TagsImportResult.getErrors, which returns an empty list
        // rather than null.
        return TagsImportResponse
            .builder()
            .importedSuccessfully(true)
            .totalCountOfUniqueTagsInRequest(tagsToImport.size())
            .totalCountOfUniqueObjectsInRequest(calculateTotalCountOfUniqueObjectsInRequest(tagsToImport))
            .countOfImportedTags(tagsImportResult.getCountOfImportedTags())
            .countOfTagsWithNotFoundObjects(calculateCountOfTagsWithNotFoundObjects(tagsToImport))
            .notFoundObjects(notFoundObjectsNames)
            .warnings(prepareWarningsForNotFoundObjects(tagsToImport))
            .errors(tagsImportResult.getErrors())
            .build();
    }

    /**
     * Collects every object of every tag, groups them by type and runs one tracked-object search
     * per type. Matched objects get id, group id, type, swc name and version copied onto them in
     * place; unmatched ones are returned. Because the same TrackedObjectShortInfo instances sit
     * inside the TagToImport objects, the tags see these changes.
     */
    private Set<TrackedObjectShortInfo> validateObjectExistenceAndInitializeIdentifiers(List<TagToImport> tagsToImport, String agentId, String organizationId, boolean batchMode) {
        Map<TrackedObjectType, List<TrackedObjectShortInfo>> objectsGroupedByType = tagsToImport
            .stream()
            .flatMap(tagToImport -> tagToImport.getObjectsWhereTagShouldBeAttached().stream())
            .collect(Collectors.groupingBy(TrackedObjectShortInfo::getTrackedObjectType, HashMap::new, Collectors.toCollection(ArrayList::new)));

        Set<TrackedObjectShortInfo> notFoundObjects = new HashSet<>();

        objectsGroupedByType
            .forEach((objectType, objectsToCheck) -> {

                // An ICO entry is also searched among sender and receiver agreements, so an object
                // listed as ICO may resolve to an agreement of the same name.
                List<TrackedObjectType> objectTypesCriteria = Collections.singletonList(objectType);
                if (objectType.equals(TrackedObjectType.ICO)) {
                    objectTypesCriteria = Arrays.asList(TrackedObjectType.ICO, TrackedObjectType.SENDER_AGREEMENT, TrackedObjectType.RECEIVER_AGREEMENT);
                }
                // Several found objects can share a name when ICO widens the search; the merge
                // keeps the one whose type equals the requested type. Example: requested ICO,
                // found SENDER_AGREEMENT "A" then ICO "A" gives ICO; two non-ICO matches keep the
                // first found.
                Map<String, TrackedObject> foundObjectsPerNameMap = trackedObjectDao.searchByCriteria(
                    TrackedObjectSearchCriteria.builder(organizationId)
                        .agentId(agentId)
                        .objectTypes(objectTypesCriteria)
                        .objectNames(
                            objectsToCheck.stream().map(GeneralShortInfo::getName)
                                .distinct()
                                .collect(Collectors.toList())
                        )
                        .isLastObjects(true)
                        .build(),
                    batchMode
                ).stream()
                    .collect(Collectors.toMap(TrackedObject::getName, Function.identity(),
                        (existing, replacement) -> objectType.equals(replacement.getObjectType()) ? replacement : existing));

                objectsToCheck
                    .forEach(objectToCheck -> {
                        if (foundObjectsPerNameMap.containsKey(objectToCheck.getName())) {
                            TrackedObject foundObject = foundObjectsPerNameMap.get(objectToCheck.getName());
                            objectToCheck.setId(foundObject.getId());
                            objectToCheck.setGroupId(foundObject.getGroupId());
                            // The type is overwritten with the found type, so an entry requested
                            // as ICO may end up as SENDER_AGREEMENT or RECEIVER_AGREEMENT.
                            objectToCheck.setTrackedObjectType(foundObject.getObjectType());
                            objectToCheck.setSwcName(foundObject.getSwcName());
                            objectToCheck.setVersion(foundObject.getVersion());
                        } else {
                            notFoundObjects.add(objectToCheck);
                        }
                    });
            });

        // Runs after all types are resolved so each tag's not-found count reflects every lookup;
        // the response helpers read this count.
        tagsToImport.forEach(TagToImport::calculateCountOfNotFoundObjects);

        return notFoundObjects;
    }

    /**
     * Creates tags that don't exist yet, reuses the existing ones and attaches each tag to the
     * groups of its resolved objects. With overwriteLinks, the existing tags are first detached
     * from their groups for this agent, so the import replaces their links instead of adding to
     * them. Returns the number of tags processed.
     */
    private TagsImportResult processImport(
        List<TagToImport> tagsToImport,
        List<Tag> existentTagsThatIncludedToImportRequest,
        boolean overwriteLinks,
        String agentId,
        String currentUserName,
        String organizationId,
        boolean batchMode
    ) {
        TagsImportResult tagsImportResult = new TagsImportResult();

        // Only ids of existing tags are used for detaching; new tags have no links to remove.
        List<String> existentTagIdsThatIncludedToImportRequest = existentTagsThatIncludedToImportRequest
            .stream()
            .map(AbstractEntity::getId)
            .collect(Collectors.toList());

        // The detach request targets the existing tags' ids and finds their objects through a
        // tracked-object request filtered by the same ids, using a page size of 1000.
        if (overwriteLinks) {
            tagService.detachTagsFromTrackedObjectGroups(
                DetachTagsFromTrackedObjectGroupsRequest
                    .builder()
                    .tagIds(existentTagIdsThatIncludedToImportRequest)
                    .cttObjectSearchRequest(
                        CttObjectSearchRequest
                            .builder()
                            .trackedObjectsRequest(
                                TrackedObjectsRequest
                                    .builder()
                                    .tagIds(existentTagIdsThatIncludedToImportRequest)
                                    .countOfObjectsOnPage(1000)
                                    .build()
                            )
                            .countOfObjectsOnPage(1000)
                            .build()
                    )
                    .agentId(agentId)
                    .build(),
                organizationId,
                false,
                batchMode
            );
        }

        // Indexes existing tags by name; toMap without a merge function throws
        // IllegalStateException if two of these tags share a name.
        Map<String, Tag> existentTagsThatIncludedToImportRequestMap = existentTagsThatIncludedToImportRequest
            .stream()
            .collect(Collectors.toMap(Tag::getName, Function.identity()));

        tagsToImport
            .forEach(tagToImport -> {
                Tag tag;
                // Names are matched exactly; a tag not found is created with the fixed description
                // "Imported tag".
                if (!existentTagsThatIncludedToImportRequestMap.containsKey(tagToImport.getTagName())) {
                    tag = tagService.createTag(
                        CreateTagRequest
                            .builder()
                            .name(tagToImport.getTagName())
                            .description("Imported tag")
                            .build(),
                        currentUserName,
                        organizationId,
                        batchMode
                    );
                } else {
                    tag = existentTagsThatIncludedToImportRequestMap.get(tagToImport.getTagName());
                }

                // Only objects carrying a group id are linked; the lookup sets one for each
                // matched object, so unmatched objects are left out unless they already had one.
                List<String> groupIdsToLink = tagToImport.getObjectsWhereTagShouldBeAttached()
                    .stream()
                    .map(TrackedObjectShortInfo::getGroupId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

                // Called for every tag, even when groupIdsToLink is empty.
                tagService.attachTagsToTrackedObjectGroups(
                    AttachTagsToTrackedObjectGroupsRequest
                        .builder()
                        .tagIds(Collections.singletonList(tag.getId()))
                        .trackedObjectGroupIds(groupIdsToLink)
                        .build(),
                    organizationId,
                    true,
                    batchMode
                );

                // Incremented once per tag whether or not any group was linked, so on success the
                // count equals tagsToImport.size().
                tagsImportResult.incCountOfImportedTags();
            });

        return tagsImportResult;
    }

    /**
     * Loads all tags of the organization and keeps those whose name appears in the request,
     * comparing names exactly.
     */
    private List<Tag> getExistingTagsRelatedToImportRequest(
        List<TagToImport> tagsToImport,
        String organizationId,
        boolean batchMode) {
        List<Tag> existentTags = tagService.selectAllTags(organizationId, batchMode);

        Set<String> tagNamesInImportRequest = tagsToImport
            .stream()
            .map(TagToImport::getTagName)
            .collect(Collectors.toSet());

        return existentTags
            .stream()
            .filter(existentTag -> tagNamesInImportRequest.contains(existentTag.getName()))
            .collect(Collectors.toList());
    }

    /**
     * Collects the names of technical tags among the existing ones and throws if there is any.
     * Example: technical tags "a" and "b" give a message starting "Import request contains 2
     * technical tags." and ending with "a, b" on a new line.
     */
    private void validateTechnicalTagsPresence(List<Tag> existentTagsThatIncludedToImportRequest) {
        List<String> technicalTagNames = existentTagsThatIncludedToImportRequest
            .stream()
            .filter(Tag::isTechnical)
            .map(Tag::getName)
            .toList();

        if (!technicalTagNames.isEmpty()) {
            throw new IllegalArgumentException(
                "Import request contains %d technical tags. ".formatted(technicalTagNames.size()) +
                    "Technical tags managed by the app, it's not allowed to do it manually of through the import. " +
                    "Technical tags in request:%n%s".formatted(String.join(", ", technicalTagNames))
            );
        }
    }

    /**
     * distinct uses the objects' equals, so an object listed under two tags counts once only when
     * those entries compare equal.
     */
    private long calculateTotalCountOfUniqueObjectsInRequest(List<TagToImport> tagsToImport) {
        return tagsToImport
            .stream()
            .flatMap(tagToImport -> tagToImport.getObjectsWhereTagShouldBeAttached().stream())
            .distinct()
            .count();
    }

    /**
     * Counts tags with at least one unresolved object, using the count set after the lookup.
     */
    private long calculateCountOfTagsWithNotFoundObjects(List<TagToImport> tagsToImport) {
        return tagsToImport.stream()
            .filter(tagToImport -> tagToImport.getCountOfNotFoundObjects() > 0)
            .count();
    }

    /**
     * Builds one warning per tag with unresolved objects, naming the objects whose id is still
     * null. Example: tag "prod" with 3 objects, one unresolved named "X", gives "prod: 1 of 3
     * objects are not found: [X]".
     */
    private List<String> prepareWarningsForNotFoundObjects(List<TagToImport> tagsToImport) {
        return tagsToImport.stream()
            .filter(tagToImport -> tagToImport.getCountOfNotFoundObjects() > 0)
            .map(
                tagToImport ->
                    "%s: %d of %d objects are not found: %s".formatted(
                        tagToImport.getTagName(),
                        tagToImport.getCountOfNotFoundObjects(),
                        tagToImport.getTotalCountOfObjectsWhereTagShouldBeAttached(),
                        tagToImport.getObjectsWhereTagShouldBeAttached()
                            .stream()
                            .filter(object -> object.getId() == null)
                            .map(GeneralShortInfo::getName)
                            .collect(Collectors.toList())
                    )
            )
            .collect(Collectors.toList());
    }

    /**
     * Holds the outcome of processImport; Lombok generates getters only where none is written, so
     * the explicit getErrors is kept.
     */
    @Getter
    @ToString
    private static class TagsImportResult {
        private int countOfImportedTags;
        private List<String> errors;

        public void incCountOfImportedTags() {
            countOfImportedTags++;
        }

        /**
         * Creates the list on first access so callers never receive null.
         */
        public List<String> getErrors() {
            if (errors == null) {
                errors = new ArrayList<>();
            }
            return errors;
        }
    }
}
