/*
 * Builds one ZIP archive of TPM artifacts as JSON files for a list of agreements that a transport
 * process moves from its source agent to its target agent. buildAgreementsArchive walks each
 * agreement and its child objects, and fetches related B2B scenario details, MIG and MAG versions
 * and system types through the TPM clients. Every file goes into one path-to-bytes map that all
 * agreements share, so a later write to the same path replaces an earlier one. Each agreement also
 * gets a .DEP file that lists the id and artifact type of every file it touched. When the target
 * agent has a B2B purpose, the agreement and scenario JSON are rewritten by
 * AgreementAndB2BScenarioPayloadEnricher before they are stored.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.b2b;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.AgreementTemplateClient;
import com.garravan.integration.tpm.client.B2BScenarioClient;
import com.garravan.integration.tpm.client.MagClient;
import com.garravan.integration.tpm.client.MigClient;
import com.garravan.integration.tpm.client.TpmInfrastructureClient;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.Identifier;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import static com.garravan.irt.common.model.enumeration.TrackedObjectType.*;

@Slf4j
@Service
public class AgreementsArchiveBuilder {

    /**
     * Used only to load each agreement's latest child objects that are not deleted.
     */
    private final TrackedObjectDao trackedObjectDao;
    /**
     * initPayload must run on a tracked object before getPayloadEntry() is read from it.
     */
    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;
    private final RequestContextCreationService requestContextCreationService;
    private final B2BScenarioClient b2bScenarioClient;
    private final AgreementTemplateClient agreementTemplateClient;
    private final TpmInfrastructureClient infrastructureClient;
    private final MigClient migClient;
    private final MagClient magClient;
    /**
     * Qualified Jackson mapper that parses aggregated TPM payloads and writes the .DEP lists.
     */
    private final ObjectMapper jsonMapper;

    /**
     * One dependency entry: the artifact id plus a fixed type label such as "MIG" or
     * "SYSTEM_INSTANCE". An agreement's list is written by jsonMapper as a JSON array into its
     * .DEP file, so the component names become the JSON field names.
     */
    private record DepFileItem(String id, String artifactType) {
    }

    /**
     * Spring injects these through the constructor; the ObjectMapper is picked by the
     * "jsonObjectMapper" qualifier.
     */
    public AgreementsArchiveBuilder(
        TrackedObjectDao trackedObjectDao,
        TrackedObjectModelInitializationService trackedObjectModelInitializationService,
        RequestContextCreationService requestContextCreationService,
        B2BScenarioClient b2bScenarioClient,
        AgreementTemplateClient agreementTemplateClient,
        TpmInfrastructureClient infrastructureClient,
        MigClient migClient,
        MagClient magClient,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonMapper
    ) {
        this.trackedObjectDao = trackedObjectDao;
        this.trackedObjectModelInitializationService = trackedObjectModelInitializationService;
        this.requestContextCreationService = requestContextCreationService;
        this.b2bScenarioClient = b2bScenarioClient;
        this.agreementTemplateClient = agreementTemplateClient;
        this.infrastructureClient = infrastructureClient;

        this.migClient = migClient;
        this.magClient = magClient;
        this.jsonMapper = jsonMapper;
    }

    /**
     * Processes the agreements in order and returns the finished ZIP bytes; any client, parse or
     * JSON error ends the whole run with an exception. An empty list still yields a valid ZIP with
     * no entries, although the system types are fetched anyway.
     */
    public byte[] buildAgreementsArchive(List<TrackedObject> agreements, TransportProcess transportProcess) throws Exception {
        log.debug("#buildAgreementsArchive, agreements size: {}", agreements.size());
        boolean batchMode = false;
        // The B2B purpose comes from the target agent's additional data; when it is null or empty,
        // no enrichment happens and the handle*Parameters methods do nothing.
        Agent targetAgent = transportProcess.getStartTransportProcessRequest().getTargetAgent();
        String landscapePurpose = targetAgent.getDeserializedAdditionalData().getB2bPurpose();

        // The request context is built from the source agent, so every TPM read below, including
        // MIGs, MAGs and system types, runs against the source landscape.
        RequestContext requestContext = requestContextCreationService.createRequestContext(
            transportProcess.getStartTransportProcessRequest().getSourceAgent()
        );

        // System types are fetched once per call and parsed into one array that every agreement's
        // child loop reuses.
        String allSystemTypesAsRawPayload = infrastructureClient.getAllSystemTypesAsRawPayload(requestContext);
        JSONArray allSystemTypesJsonArray = new JSONArray(allSystemTypesAsRawPayload);

        // fileNameToContentMap contains binary content by key: {SystemInstance/${id}.JSON ; SystemInstance content}
        Map<String, byte[]> fileNameToContentMap = new HashMap<>();
        for (TrackedObject agreement : agreements) {
            // The false flag is passed as it stands; the payload must be initialized before its
            // decompressed bytes are read on the next line.
            trackedObjectModelInitializationService.initPayload(agreement, false);
            List<DepFileItem> depFileItems = new ArrayList<>();
            // json object with agreement payload
            JSONObject agreementJsonObject = new JSONObject(new String(agreement.getPayloadEntry().getDecompressedPayload()));

            // json object with b2b scenarios related to agreement
            JSONObject b2bScenariosJsonObject = b2bScenarioClient.getB2BScenariosForAgreementAsJsonObject(requestContext, agreement.getName());
            // MIG and MAG files for the agreement's own scenarios are added here, before
            // enrichment, so they are taken from the scenario JSON as the client returned it.
            addMigsAndMags(fileNameToContentMap, depFileItems, b2bScenariosJsonObject, requestContext);

            // Only direct children of this one agreement of the six listed types are loaded; any
            // other type is never returned, so the default branch below is reached only if the DAO
            // returns more than was asked.
            List<TrackedObject> childObjects = trackedObjectDao.getLatestNotDeletedChildObjectsByIdsAndObjectTypes(
                Collections.singletonList(agreement.getId()),
                Arrays.asList(
                    CLOUD_AGREEMENT_TEMPLATE,
                    CLOUD_COMPANY_PROFILE,
                    CLOUD_SUBSIDIARY,
                    CLOUD_TRADING_PARTNER,
                    CLOUD_COMMUNICATION_PARTNER,
                    CLOUD_B2B_SCENARIO
                ),
                false
            );

            AgreementAndB2BScenarioPayloadEnricher.EnricherParameters enricherParameters = new AgreementAndB2BScenarioPayloadEnricher.EnricherParameters();
            // Decided before the loop, because it chooses which partner feeds the partner-profile
            // parameters. For example, with both a trading partner and a communication partner as
            // children, only the communication partner's system and channels are used.
            boolean linkedWithCommunicationPartner = childObjects.stream()
                .anyMatch(trackedObject -> trackedObject.getObjectType() == CLOUD_COMMUNICATION_PARTNER);
            enricherParameters.setLinkedWithCommunicationPartner(linkedWithCommunicationPartner);

            for (TrackedObject childObject : childObjects) {
                // Each child needs its payload initialized before its bytes are read, just like
                // the agreement.
                trackedObjectModelInitializationService.initPayload(childObject, false);
                byte[] decompressedPayload = childObject.getPayloadEntry().getDecompressedPayload();

                switch (childObject.getObjectType()) {
                    case CLOUD_AGREEMENT_TEMPLATE -> {
                        fileNameToContentMap.put(
                            "AgreementTemplateV2/%s.JSON".formatted(childObject.getName()),
                            decompressedPayload
                        );
                        // Template files are keyed by the child's name; two agreements that share
                        // a template write the same path, and the later write wins.
                        depFileItems.add(new DepFileItem(childObject.getName(), "AGREEMENT_TEMPLATE_V2"));

                        // The template's own scenario details are fetched by its
                        // b2bScenarioDetailsId and stored under that id. If this id equals the
                        // agreement's id, the agreement's copy written after the loop replaces
                        // this file.
                        String payload = agreementTemplateClient.getB2BScenariosForAgreementTemplateAsRawPayload(
                            requestContext,
                            childObject.getName(),
                            childObject.getDeserializedAdditionalData().getB2bScenarioDetailsId()
                        );
                        fileNameToContentMap.put(
                            "B2BScenarioDetails/%s.JSON".formatted(childObject.getDeserializedAdditionalData().getB2bScenarioDetailsId()),
                            payload.getBytes(StandardCharsets.UTF_8)
                        );
                        depFileItems.add(new DepFileItem(childObject.getDeserializedAdditionalData().getB2bScenarioDetailsId(), "B2B_SCENARIO"));
                        // MIGs and MAGs named in the template's scenarios are collected too;
                        // versions already in the map, from any agreement, are not fetched again.
                        addMigsAndMags(fileNameToContentMap, depFileItems, new JSONObject(payload), requestContext);
                    }
                    case CLOUD_COMPANY_PROFILE -> {
                        // Company, subsidiary, trading partner and communication partner payloads
                        // all hold a serialized AggregatedTpmObject; only the raw payload of its
                        // details becomes the main file, and its systems, identifiers, channels
                        // and profile configuration become separate files.
                        AggregatedTpmObject aggregatedTpmObject = jsonMapper.readValue(decompressedPayload, AggregatedTpmObject.class);
                        byte[] payload = aggregatedTpmObject.getTpmObjectDetails().getRawPayload().getBytes(StandardCharsets.UTF_8);
                        fileNameToContentMap.put(
                            "Company/%s.JSON".formatted(childObject.getName()),
                            payload
                        );
                        depFileItems.add(new DepFileItem(childObject.getName(), "COMPANY"));
                        addEntriesFromAggregatedTpmObject(fileNameToContentMap, depFileItems, childObject, aggregatedTpmObject, "COMPANY");
                        // With several company or subsidiary children, each call replaces the
                        // chosen system, so the last child processed decides it, even when it has
                        // no system matching the purpose and sets null.
                        handleCompanyOrSubsidiarySystemParameters(enricherParameters, aggregatedTpmObject, landscapePurpose);
                    }
                    case CLOUD_SUBSIDIARY -> {
                        AggregatedTpmObject aggregatedTpmObject = jsonMapper.readValue(decompressedPayload, AggregatedTpmObject.class);
                        byte[] payload = aggregatedTpmObject.getTpmObjectDetails().getRawPayload().getBytes(StandardCharsets.UTF_8);
                        fileNameToContentMap.put(
                            "Subsidiary/%s.JSON".formatted(childObject.getName()),
                            payload
                        );
                        depFileItems.add(new DepFileItem(childObject.getName(), "SUBSIDIARY"));
                        addEntriesFromAggregatedTpmObject(fileNameToContentMap, depFileItems, childObject, aggregatedTpmObject, "SUBSIDIARY");
                        handleCompanyOrSubsidiarySystemParameters(enricherParameters, aggregatedTpmObject, landscapePurpose);
                    }
                    case CLOUD_TRADING_PARTNER -> {
                        AggregatedTpmObject aggregatedTpmObject = jsonMapper.readValue(decompressedPayload, AggregatedTpmObject.class);
                        byte[] payload = aggregatedTpmObject.getTpmObjectDetails().getRawPayload().getBytes(StandardCharsets.UTF_8);
                        fileNameToContentMap.put(
                            "TradingPartner/%s.JSON".formatted(childObject.getName()),
                            payload
                        );
                        depFileItems.add(new DepFileItem(childObject.getName(), "TRADING_PARTNER"));
                        addEntriesFromAggregatedTpmObject(fileNameToContentMap, depFileItems, childObject, aggregatedTpmObject, "TRADING_PARTNER");

                        // A trading partner feeds the partner-profile parameters only when no
                        // communication partner is linked.
                        if (!linkedWithCommunicationPartner) {
                            handlePartnerProfileSystemParameters(enricherParameters, aggregatedTpmObject, landscapePurpose);
                        }
                    }
                    case CLOUD_COMMUNICATION_PARTNER -> {
                        AggregatedTpmObject aggregatedTpmObject = jsonMapper.readValue(decompressedPayload, AggregatedTpmObject.class);
                        byte[] payload = aggregatedTpmObject.getTpmObjectDetails().getRawPayload().getBytes(StandardCharsets.UTF_8);
                        fileNameToContentMap.put(
                            "Communication_Partner/%s.JSON".formatted(childObject.getName()),
                            payload
                        );
                        depFileItems.add(new DepFileItem(childObject.getName(), "COMMUNICATION_PARTNER"));
                        addEntriesFromAggregatedTpmObject(fileNameToContentMap, depFileItems, childObject, aggregatedTpmObject, "COMMUNICATION_PARTNER");

                        // When a communication partner is linked, it alone provides the
                        // partner-profile system and channels.
                        if (linkedWithCommunicationPartner) {
                            handlePartnerProfileSystemParameters(enricherParameters, aggregatedTpmObject, landscapePurpose);
                        }
                    }
                    // B2B scenario children add no file here; scenario content comes from the
                    // scenario and template client calls instead.
                    case CLOUD_B2B_SCENARIO -> {
                    }
                    default ->
                        throw new IllegalArgumentException("Unsupported tracked object type: " + childObject.getObjectType());
                }
                // Runs once for every child, and never when there are no children. Each run puts
                // the same SystemType keys again with the same content, and each run appends one
                // SYSTEM_TYPE item per type to this agreement's list.
                addSystemTypes(fileNameToContentMap, depFileItems, allSystemTypesJsonArray);
            }

            // Enrichment works on the in-memory JSON objects, so it must finish before they are
            // serialized into the map below.
            if (StringUtils.isNotEmpty(landscapePurpose)) {
                transportProcess.logProgress("Use TPM Purpose '%s' to update Agreement and B2B Scenario with corresponding objects".formatted(landscapePurpose));
                // The parameters were filled by the handle*Parameters calls during the child loop;
                // with no matching child system they can still hold null values.
                AgreementAndB2BScenarioPayloadEnricher agreementAndB2BScenarioPayloadEnricher = new AgreementAndB2BScenarioPayloadEnricher(enricherParameters);
                agreementAndB2BScenarioPayloadEnricher.updateElementsRelatedToTpmPurpose(
                    agreementJsonObject,
                    b2bScenariosJsonObject,
                    childObjects
                );
            }

            // Written after the child loop, so the enriched scenario JSON is stored, and it
            // replaces any template scenario file that has the same details id.
            fileNameToContentMap.put(
                "B2BScenarioDetails/%s.JSON".formatted(agreement.getDeserializedAdditionalData().getB2bScenarioDetailsId()),
                b2bScenariosJsonObject.toString().getBytes(StandardCharsets.UTF_8)
            );
            // The agreement's own scenario and the agreement itself are the last entries in its
            // dependency list.
            depFileItems.add(new DepFileItem(agreement.getDeserializedAdditionalData().getB2bScenarioDetailsId(), "B2B_SCENARIO"));

            fileNameToContentMap.put(
                "TradingPartnerAgreementV2/%s.JSON".formatted(agreement.getName()),
                agreementJsonObject.toString().getBytes(StandardCharsets.UTF_8)
            );
            depFileItems.add(new DepFileItem(agreement.getName(), "TRADING_PARTNER_AGREEMENT_V2"));
            // depFileItems belongs to this one agreement only, unlike the shared file map, so the
            // .DEP lists exactly what this agreement touched, in the order of processing, and may
            // repeat an id.
            byte[] depFilesPayload = jsonMapper.writeValueAsBytes(depFileItems);

            // The .DEP file sits beside the agreement JSON under the same name with a different
            // extension.
            fileNameToContentMap.put(
                "TradingPartnerAgreementV2/%s.DEP".formatted(agreement.getName()),
                depFilesPayload
            );

            // The count is the number of dependency items, repeats included, not the number of
            // distinct files in the map.
            transportProcess.logProgress("%d files were handled for agreement '%s'".formatted(depFileItems.size(), agreement.getDisplayedName()));
            // Progress is synced after each agreement, so partial progress is visible while the
            // loop continues.
            transportProcess.syncResult();
        }

        // The archive is built only after every agreement succeeded; the shared map holds one
        // entry per distinct path.
        return buildArchive(fileNameToContentMap);
    }

    /**
     * Fetches each distinct MIG and MAG version named in the scenario JSON, at most once per
     * archive, because the shared map acts as a cache. A dependency item is still added for every
     * version, even when its file came from another scenario or agreement.
     */
    private void addMigsAndMags(Map<String, byte[]> fileNameToContentMap, List<DepFileItem> depFileItems,
                                JSONObject b2bScenariosJsonObject, RequestContext requestContext) {
        // LinkedHashSet drops repeats within one scenario object and keeps the order in which they
        // were found, so the dependency order is stable.
        Set<String> migVersions = new LinkedHashSet<>();
        Set<String> magVersions = new LinkedHashSet<>();
        collectMigsAndMags(migVersions, magVersions, b2bScenariosJsonObject);
        for (String migVersion : migVersions) {
            String migFileName = "Mig/%s.JSON".formatted(migVersion);
            // The containsKey check skips the client call when the file is already present; the
            // stored bytes are the UTF-8 encoding of the returned string.
            if (!fileNameToContentMap.containsKey(migFileName)) {
                String migPayload = migClient.getMigVersionInfoById(requestContext, migVersion);
                fileNameToContentMap.put(
                    "Mig/%s.JSON".formatted(migVersion),
                    migPayload.getBytes(StandardCharsets.UTF_8)
                );
            }
            depFileItems.add(new DepFileItem(migVersion, "MIG"));
        }

        for (String magVersion : magVersions) {
            String magFileName = "Mag/%s.JSON".formatted(magVersion);
            // Same caching rule as for MIGs, keyed by the "Mag/" path.
            if (!fileNameToContentMap.containsKey(magFileName)) {
                String magPayload = magClient.getMagVersionInfoById(requestContext, magVersion);
                fileNameToContentMap.put(
                    magFileName,
                    magPayload.getBytes(StandardCharsets.UTF_8)
                );
            }
            depFileItems.add(new DepFileItem(magVersion, "MAG"));
        }
    }

    /**
     * Reads every business transaction and looks only at its first activity. The path
     * BusinessTransactionActivities, ChoreographyProperties, Properties and then each of
     * SENDER_INTERCHANGE, RECEIVER_INTERCHANGE and MAPPING with its Properties must exist, or
     * org.json throws a JSONException that ends the whole build.
     */
    private void collectMigsAndMags(
        Set<String> migVersions,
        Set<String> magVersions,
        JSONObject b2bScenariosJsonObject) {
        // getJSONArray throws when "BusinessTransactions" is missing; an empty array adds nothing.
        JSONArray businessTransactions = b2bScenariosJsonObject.getJSONArray("BusinessTransactions");
        for (int i = 0; i < businessTransactions.length(); i++) {
            JSONObject businessTransaction = businessTransactions.getJSONObject(i);
            JSONObject businessTransactionActivity = businessTransaction.getJSONArray("BusinessTransactionActivities").getJSONObject(0);
            JSONObject choreographyPropertiesMap = businessTransactionActivity
                .getJSONObject("ChoreographyProperties")
                .getJSONObject("Properties");

            JSONObject senderInterchangeProperties = choreographyPropertiesMap
                .getJSONObject("SENDER_INTERCHANGE")
                .getJSONObject("Properties");
            // Having the MIGGUID key only marks the interchange as using a MIG; the id collected
            // is ObjectGUID, and a missing or empty ObjectGUID is skipped because optString
            // returns "" for it.
            if (senderInterchangeProperties.has("MIGGUID")) {
                String objectGUID = senderInterchangeProperties.optString("ObjectGUID");
                if (StringUtils.isNotEmpty(objectGUID)) {
                    migVersions.add(objectGUID);
                }
            }

            JSONObject receiverInterchangeProperties = choreographyPropertiesMap
                .getJSONObject("RECEIVER_INTERCHANGE")
                .getJSONObject("Properties");
            if (receiverInterchangeProperties.has("MIGGUID")) {
                String objectGUID = receiverInterchangeProperties.optString("ObjectGUID");
                if (StringUtils.isNotEmpty(objectGUID)) {
                    migVersions.add(objectGUID);
                }
            }

            JSONObject mappingInterchangeProperties = choreographyPropertiesMap
                .getJSONObject("MAPPING")
                .getJSONObject("Properties");
            // The mapping side follows the same rule with the MAGGUID key and feeds the MAG set.
            if (mappingInterchangeProperties.has("MAGGUID")) {
                String objectGUID = mappingInterchangeProperties.optString("ObjectGUID");
                if (StringUtils.isNotEmpty(objectGUID)) {
                    magVersions.add(objectGUID);
                }
            }
        }
    }

    /**
     * Splits an aggregated object into one file per system, identifier, channel and profile
     * configuration. Systems and identifiers get ParentId set to the child's name, with the given
     * parent type; channels get the id of their owning system as parent. Paths are keyed by each
     * part's id, so parts shared between agreements overwrite one another.
     */
    private void addEntriesFromAggregatedTpmObject(Map<String, byte[]> fileNameToContentMap, List<DepFileItem> depFileItems,
                                                   TrackedObject childObject, AggregatedTpmObject aggregatedTpmObject,
                                                   String parentArtifactType) {
        for (com.garravan.integration.tpm.entity.trading.System system : aggregatedTpmObject.getSystems()) {
            JSONObject systemJsonObject = new JSONObject(system.getRawPayload());
            // put replaces any ParentId or ParentArtifactType that the raw payload already held.
            systemJsonObject.put("ParentId", childObject.getName());
            systemJsonObject.put("ParentArtifactType", parentArtifactType);

            fileNameToContentMap.put(
                "SystemInstance/%s.JSON".formatted(system.getId()),
                systemJsonObject.toString().getBytes(StandardCharsets.UTF_8)
            );
            depFileItems.add(new DepFileItem(system.getId(), "SYSTEM_INSTANCE"));
        }
        for (Identifier identifier : aggregatedTpmObject.getIdentifiers()) {
            JSONObject identifierJsonObject = new JSONObject(identifier.getRawPayload());
            identifierJsonObject.put("ParentId", childObject.getName());
            identifierJsonObject.put("ParentArtifactType", parentArtifactType);

            fileNameToContentMap.put(
                "Identifier/%s.JSON".formatted(identifier.getId()),
                identifierJsonObject.toString().getBytes(StandardCharsets.UTF_8)
            );
            depFileItems.add(new DepFileItem(identifier.getId(), "IDENTIFIER"));
        }
        // Channels are grouped by system id; the map key, not a field of the channel, becomes the
        // parent link.
        for (Map.Entry<String, List<Channel>> entry : aggregatedTpmObject.getSystemIdToChannels().entrySet()) {
            String systemId = entry.getKey();
            for (Channel channel : entry.getValue()) {
                JSONObject channelJsonObject = new JSONObject(channel.getRawPayload());
                channelJsonObject.put("ParentId", systemId);
                channelJsonObject.put("ParentArtifactType", "SYSTEM_INSTANCE");

                fileNameToContentMap.put(
                    "CommunicationChannelTemplate/%s.JSON".formatted(channel.getId()),
                    channelJsonObject.toString().getBytes(StandardCharsets.UTF_8)
                );
                depFileItems.add(new DepFileItem(channel.getId(), "COMMUNICATION_CHANNEL_TEMPLATE"));
            }
        }
        // A missing profile configuration simply adds nothing; the folder depends on the child
        // type: company and subsidiary go to CompanyProfileConfiguration, both partner types to
        // PartnerProfileConfiguration.
        if (aggregatedTpmObject.getProfileConfiguration() != null) {
            switch (childObject.getObjectType()) {
                case CLOUD_COMPANY_PROFILE, CLOUD_SUBSIDIARY -> {
                    fileNameToContentMap.put(
                        "CompanyProfileConfiguration/%s.JSON".formatted(aggregatedTpmObject.getProfileConfiguration().getId()),
                        aggregatedTpmObject.getProfileConfiguration().getRawPayload().getBytes(StandardCharsets.UTF_8)
                    );
                    depFileItems.add(new DepFileItem(aggregatedTpmObject.getProfileConfiguration().getId(), "COMPANY_PROFILE_CONFIG"));
                }
                case CLOUD_TRADING_PARTNER, CLOUD_COMMUNICATION_PARTNER -> {
                    fileNameToContentMap.put(
                        "PartnerProfileConfiguration/%s.JSON".formatted(aggregatedTpmObject.getProfileConfiguration().getId()),
                        aggregatedTpmObject.getProfileConfiguration().getRawPayload().getBytes(StandardCharsets.UTF_8)
                    );
                    depFileItems.add(new DepFileItem(aggregatedTpmObject.getProfileConfiguration().getId(), "PARTNER_PROFILE_CONFIG"));
                }
                default -> {
                }
            }
        }
    }

    /**
     * Picks the first system whose purpose equals the landscape purpose, for example a system with
     * purpose "TEST" when landscapePurpose is "TEST", and stores it with its channels. Nothing
     * happens when the purpose is null or empty.
     */
    private void handleCompanyOrSubsidiarySystemParameters(
        AgreementAndB2BScenarioPayloadEnricher.EnricherParameters enricherParameters,
        AggregatedTpmObject aggregatedTpmObject,
        String landscapePurpose
    ) {
        if (StringUtils.isEmpty(landscapePurpose)) {
            return;
        }
        com.garravan.integration.tpm.entity.trading.System system = aggregatedTpmObject.getSystems()
            .stream()
            .filter(s -> landscapePurpose.equals(s.getPurpose()))
            .findFirst().orElse(null);
        // Stored even when null, which clears a system chosen by an earlier child.
        enricherParameters.setCompanyOrSubsidiarySystemRelatedToLandscapePurpose(system);
        // Channels are replaced only when a system matched, so a miss keeps the channels an
        // earlier child set; get returns null when the system has no entry in the channel map.
        if (system != null) {
            enricherParameters.setCompanyOrSubsidiaryChannelsRelatedToLandscapePurpose(
                aggregatedTpmObject.getSystemIdToChannels().get(system.getId()));
        }
    }

    /**
     * Same matching rule as the company variant, but fills the partner-profile fields; the caller
     * decides whether the trading partner or the communication partner is passed in.
     */
    private void handlePartnerProfileSystemParameters(
        AgreementAndB2BScenarioPayloadEnricher.EnricherParameters enricherParameters,
        AggregatedTpmObject aggregatedTpmObject,
        String landscapePurpose
    ) {
        if (StringUtils.isEmpty(landscapePurpose)) {
            return;
        }
        com.garravan.integration.tpm.entity.trading.System system = aggregatedTpmObject.getSystems()
            .stream()
            .filter(s -> landscapePurpose.equals(s.getPurpose()))
            .findFirst().orElse(null);
        enricherParameters.setPartnerProfileSystemRelatedToLandscapePurpose(system);
        if (system != null) {
            enricherParameters.setPartnerProfileChannelsRelatedToLandscapePurpose(
                aggregatedTpmObject.getSystemIdToChannels().get(system.getId()));
        }
    }

    /**
     * Each system type needs a string "id" field, or getString throws; the file is the type's JSON
     * as parsed from the payload and written back out, not the original bytes.
     */
    private void addSystemTypes(Map<String, byte[]> fileNameToContentMap, List<DepFileItem> depFileItems, JSONArray allSystemTypesJsonArray) {
        for (int i = 0; i < allSystemTypesJsonArray.length(); i++) {
            JSONObject systemType = allSystemTypesJsonArray.getJSONObject(i);
            byte[] payload = systemType.toString().getBytes(StandardCharsets.UTF_8);
            fileNameToContentMap.put(
                "SystemType/%s.JSON".formatted(systemType.getString("id")),
                payload
            );
            depFileItems.add(new DepFileItem(systemType.getString("id"), "SYSTEM_TYPE"));
        }
    }

    /**
     * The try-with-resources block must close the ZipOutputStream before the bytes are read,
     * because closing writes the central directory; reading earlier gives an incomplete archive.
     * Entry order follows HashMap iteration and is not fixed.
     */
    private byte[] buildArchive(Map<String, byte[]> fileNameToContentMap) throws IOException {
        var baos = new ByteArrayOutputStream();
        try (var zos = new ZipOutputStream(baos)) {

            for (var e : fileNameToContentMap.entrySet()) {
                addFile(zos, e.getKey(), e.getValue());
            }
        }
        return baos.toByteArray();
    }

    /**
     * Every key becomes one entry; null or empty content still creates the entry, with zero
     * length.
     */
    private void addFile(ZipOutputStream zos, String entryName, byte[] content) throws IOException {
        var ze = new ZipEntry(entryName);
        zos.putNextEntry(ze);
        if (content != null && content.length > 0) {
            zos.write(content);
        }
        zos.closeEntry();
    }
}
