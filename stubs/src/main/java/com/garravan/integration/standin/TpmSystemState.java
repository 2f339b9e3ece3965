// Stands in for the SAP system: the Trading Partner Management (TPM) content of one Cloud Integration tenant, in memory.
package com.garravan.integration.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.tpm.entity.AdministrativeData;
import com.garravan.integration.tpm.entity.AgreementTemplateMetadata;
import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.integration.tpm.entity.CreateBusinessEntityRequest;
import com.garravan.integration.tpm.entity.TpmBusinessEntity;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.entity.crossactions.ImportRequest;
import com.garravan.integration.tpm.entity.crossactions.ImportTaskResult;
import com.garravan.integration.tpm.entity.trading.Adapter;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.CreateCommunicationRequest;
import com.garravan.integration.tpm.entity.trading.CreateIdentifierRequest;
import com.garravan.integration.tpm.entity.trading.CreateSystemRequest;
import com.garravan.integration.tpm.entity.trading.CreateSystemTypeRequest;
import com.garravan.integration.tpm.entity.trading.Identifier;
import com.garravan.integration.tpm.entity.trading.Product;
import com.garravan.integration.tpm.entity.trading.System;
import com.garravan.integration.tpm.entity.trading.SystemType;
import com.garravan.integration.tpm.entity.trading.TypeSystem;
import com.garravan.integration.tpm.entity.trading.TypeSystemVersion;
import com.garravan.integration.tpm.entity.trading.verbose.TpmObjectDetails;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The TPM objects of one system: the company profile, subsidiaries, trading and communication partners
 * (each with systems, identifiers, the communications of each system and a profile configuration),
 * agreement templates, agreements, B2B scenario details, MIG and MAG versions, system types, type
 * systems, products and adapters, plus uploaded archives and import tasks. Every read returns a copy.
 */
public class TpmSystemState {

    public static final String COMPANY = "COMPANY";
    public static final String SUBSIDIARY = "SUBSIDIARY";
    public static final String TRADING_PARTNER = "TRADING_PARTNER";
    public static final String COMMUNICATION_PARTNER = "COMMUNICATION_PARTNER";
    /**
     * Clients may address the tenant's own company profile by this id whatever its real id is.
     */
    public static final String DEFAULT_COMPANY_ID = "myCompany";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private record BusinessEntity(String kind, AggregatedTpmObject content) {
    }

    private record Stored(String id, JSONObject payload, AdministrativeData administrativeData) {
    }

    private final Map<String, BusinessEntity> businessEntities = new LinkedHashMap<>();
    private String companyId = DEFAULT_COMPANY_ID;
    private final Map<String, Stored> agreementTemplates = new LinkedHashMap<>();
    private final Map<String, Stored> agreements = new LinkedHashMap<>();
    private final Map<String, Stored> b2bScenarioDetails = new LinkedHashMap<>();
    private final Map<String, Stored> migVersions = new LinkedHashMap<>();
    private final Map<String, Stored> magVersions = new LinkedHashMap<>();
    private final Map<String, JSONObject> systemTypes = new LinkedHashMap<>();
    private final Map<String, TypeSystem> typeSystems = new LinkedHashMap<>();
    private final Map<String, List<TypeSystemVersion>> typeSystemVersions = new HashMap<>();
    private final List<Product> products = new ArrayList<>();
    private final List<Adapter> senderAdapters = new ArrayList<>();
    private final List<Adapter> receiverAdapters = new ArrayList<>();
    private final Map<String, byte[]> uploadedArchives = new HashMap<>();
    private final Map<String, ImportTaskResult> importTasks = new HashMap<>();

    /**
     * A new tenant: its own company profile and the standard catalogue (type systems, products,
     * system types, adapters).
     */
    public TpmSystemState() {
        BusinessEntity company = new BusinessEntity(COMPANY, new AggregatedTpmObject());
        JSONObject companyPayload = new JSONObject().put("id", companyId).put("name", "My Company").put("shortName", "MYCOMPANY");
        company.content().setTpmObjectDetails(details(companyId, companyPayload, null));
        businessEntities.put(companyId, company);
        addTypeSystem("UN-EDIFACT", "UN/EDIFACT", "D.96A", "D.01B");
        addTypeSystem("ASC-X12", "ASC X12", "004010", "005010");
        addTypeSystem("SAP_IDoc", "SAP IDoc", "SAP_IDoc");
        products.add(new Product("SAP_S4HANA", "SAP S/4HANA"));
        products.add(new Product("SAP_ERP", "SAP ERP"));
        systemTypes.put("S4HANA_ON_PREMISE", new JSONObject().put("id", "S4HANA_ON_PREMISE").put("name", "SAP S/4HANA On Premise")
            .put("sapProduct", "SAP_S4HANA").put("deploymentType", "ON_PREMISE"));
        systemTypes.put("EXTERNAL_SYSTEM", new JSONObject().put("id", "EXTERNAL_SYSTEM").put("name", "External System")
            .put("deploymentType", "EXTERNAL"));
        for (String adapter : List.of("AS2", "SFTP", "Process_Direct", "IDOC")) {
            senderAdapters.add(new Adapter(adapter, adapter));
            receiverAdapters.add(new Adapter(adapter, adapter));
        }
    }

    public static TpmSystemState of(RequestContext requestContext) {
        return SystemStandIns.state(requestContext.getSystemKey(), TpmSystemState.class, TpmSystemState::new);
    }

    // ---- business entities (kind: COMPANY, SUBSIDIARY, TRADING_PARTNER, COMMUNICATION_PARTNER) ----

    /**
     * The entities of one kind; for subsidiaries a parent company id limits them to that company.
     */
    public synchronized List<TpmBusinessEntity> listBusinessEntities(String kind, String parentCompanyId) {
        List<TpmBusinessEntity> result = new ArrayList<>();
        for (BusinessEntity entity : businessEntities.values()) {
            if (entity.kind().equals(kind) && belongsToCompany(entity, parentCompanyId)) {
                TpmObjectDetails details = entity.content().getTpmObjectDetails();
                TpmBusinessEntity listed = new TpmBusinessEntity(details.getId(),
                    copy(entity.content().resolveLatestAdministrativeData(), AdministrativeData.class));
                JSONObject payload = new JSONObject(details.getRawPayload());
                listed.setName(details.getName());
                listed.setShortName(details.getShortName());
                listed.setWebURL(payload.optString("webURL", null));
                listed.setCountryCode(payload.optJSONObject("profile", new JSONObject()).optJSONObject("address", new JSONObject()).optString("countryCode", null));
                listed.setParentCompanyId(details.getParentCompanyId());
                listed.setCreatedAt(details.getAdministrativeData().getModifiedAt());
                result.add(listed);
            }
        }
        return result;
    }

    /**
     * The entity with all its parts, or null when the system has no such entity. The company profile
     * is found with a null id.
     */
    public synchronized AggregatedTpmObject getBusinessEntity(String kind, String parentCompanyId, String id) {
        BusinessEntity entity = findBusinessEntity(kind, parentCompanyId, id);
        return entity == null ? null : copy(entity.content(), AggregatedTpmObject.class);
    }

    public synchronized TpmObjectDetails createBusinessEntity(String kind, String parentCompanyId, CreateBusinessEntityRequest request) {
        String parentId = null;
        if (SUBSIDIARY.equals(kind)) {
            parentId = existingBusinessEntity(COMPANY, null, parentCompanyId).content().getTpmObjectDetails().getId();
        }
        String id = newId();
        JSONObject payload = new JSONObject(request).put("id", id);
        if (parentId != null) {
            payload.put("parentCompanyId", parentId);
        }
        BusinessEntity entity = new BusinessEntity(kind, new AggregatedTpmObject());
        entity.content().setTpmObjectDetails(details(id, payload, parentId));
        businessEntities.put(id, entity);
        return copy(entity.content().getTpmObjectDetails(), TpmObjectDetails.class);
    }

    public synchronized System createSystem(String kind, String parentCompanyId, String entityId, CreateSystemRequest request) {
        AggregatedTpmObject content = existingBusinessEntity(kind, parentCompanyId, entityId).content();
        System system = system(newId(), new JSONObject(request));
        content.getSystems().add(system);
        content.getSystemIdToChannels().put(system.getId(), new ArrayList<>());
        return copy(system, System.class);
    }

    public synchronized Identifier createIdentifier(String kind, String parentCompanyId, String entityId, CreateIdentifierRequest request) {
        AggregatedTpmObject content = existingBusinessEntity(kind, parentCompanyId, entityId).content();
        String id = newId();
        Identifier identifier = new Identifier(id, new JSONObject(request).put("id", id).toString(), now());
        content.getIdentifiers().add(identifier);
        return copy(identifier, Identifier.class);
    }

    public synchronized Channel createCommunication(String kind, String parentCompanyId, String entityId, String systemId,
                                                    CreateCommunicationRequest request) {
        List<Channel> channels = existingBusinessEntity(kind, parentCompanyId, entityId).content().getSystemIdToChannels().get(systemId);
        if (channels == null) {
            throw new ClientIntegrationException("System %s is not found in %s %s".formatted(systemId, kind, entityId));
        }
        Channel channel = channel(newId(), new JSONObject(request));
        channels.add(channel);
        return copy(channel, Channel.class);
    }

    /**
     * Adds a security configuration (signature verification or AS2 inbound decryption) to the
     * entity's profile configuration, creating that on first use; one with the same alias is replaced.
     */
    public synchronized void addSecurityConfiguration(String kind, String parentCompanyId, String entityId, String listName,
                                                      Object configuration) {
        AggregatedTpmObject content = existingBusinessEntity(kind, parentCompanyId, entityId).content();
        JSONObject profileConfiguration = content.getProfileConfiguration() == null
            ? new JSONObject().put("id", newId()).put("profileId", entityId)
            : new JSONObject(content.getProfileConfiguration().getRawPayload());
        JSONObject entry = new JSONObject(configuration);
        JSONArray list = profileConfiguration.optJSONArray(listName, new JSONArray());
        for (int i = list.length() - 1; i >= 0; i--) {
            if (entry.optString("alias").equals(list.getJSONObject(i).optString("alias"))) {
                list.remove(i);
            }
        }
        profileConfiguration.put(listName, list.put(entry));
        content.setProfileConfiguration(details(profileConfiguration.getString("id"), profileConfiguration, null));
    }

    // ---- agreements, templates, B2B scenarios, MIGs, MAGs ----

    public synchronized List<TpmObjectMetadata> listAgreements() {
        List<TpmObjectMetadata> result = new ArrayList<>();
        agreements.values().forEach(stored -> result.add(new TpmObjectMetadata(stored.id(), copy(stored.administrativeData(), AdministrativeData.class))));
        return result;
    }

    public synchronized List<AgreementTemplateMetadata> listAgreementTemplates() {
        List<AgreementTemplateMetadata> result = new ArrayList<>();
        agreementTemplates.values().forEach(stored -> result.add(new AgreementTemplateMetadata(stored.id(), copy(stored.administrativeData(), AdministrativeData.class))));
        return result;
    }

    /**
     * The B2B scenario details of the agreement (its business transactions).
     */
    public synchronized JSONObject getAgreementB2BScenarioDetails(String agreementId) {
        Stored agreement = existing(agreements, agreementId, "Agreement");
        String detailsId = agreement.payload().optString("B2BScenarioDetailsId");
        return new JSONObject(existing(b2bScenarioDetails, detailsId, "B2B scenario details of agreement " + agreementId).payload().toString());
    }

    /**
     * One B2B scenario per business transaction of the agreement, with the id
     * "agreementId|transactionId".
     */
    public synchronized List<B2BScenarioMetadata> listAgreementB2BScenarios(String agreementId) {
        Stored agreement = existing(agreements, agreementId, "Agreement");
        List<B2BScenarioMetadata> result = new ArrayList<>();
        Stored details = b2bScenarioDetails.get(agreement.payload().optString("B2BScenarioDetailsId"));
        JSONArray transactions = details == null ? new JSONArray() : details.payload().optJSONArray("BusinessTransactions", new JSONArray());
        for (int i = 0; i < transactions.length(); i++) {
            String transactionId = transactions.getJSONObject(i).getString("Id");
            result.add(new B2BScenarioMetadata(agreementId + "|" + transactionId, copy(details.administrativeData(), AdministrativeData.class)));
        }
        return result;
    }

    public synchronized String getAgreementTemplateB2BScenarioDetails(String agreementTemplateId, String b2bScenarioDetailsId) {
        existing(agreementTemplates, agreementTemplateId, "Agreement template");
        return existing(b2bScenarioDetails, b2bScenarioDetailsId, "B2B scenario details").payload().toString();
    }

    /**
     * The latest version of each MIG, listed under the MIG id.
     */
    public synchronized List<TpmObjectMetadata> listLatestMigs() {
        Map<String, Stored> latest = new LinkedHashMap<>();
        migVersions.values().forEach(version -> latest.put(migId(version), version));
        List<TpmObjectMetadata> result = new ArrayList<>();
        latest.forEach((migId, version) -> result.add(new TpmObjectMetadata(migId, copy(version.administrativeData(), AdministrativeData.class))));
        return result;
    }

    public synchronized String getMigVersion(String versionId) {
        return existing(migVersions, versionId, "MIG version").payload().toString();
    }

    public synchronized String getMagVersion(String versionId) {
        return existing(magVersions, versionId, "MAG version").payload().toString();
    }

    /**
     * A new draft version of the MIG, copied from the given version with all segments and fields
     * selected; returns the new version id.
     */
    public synchronized String createMigDraftWithAllSelected(String migId, String versionId) {
        Stored source = existing(migVersions, versionId, "MIG version");
        if (!migId.equals(migId(source))) {
            throw new ClientIntegrationException("MIG version %s does not belong to MIG %s".formatted(versionId, migId));
        }
        String draftId = newId();
        JSONObject draft = new JSONObject(source.payload().toString()).put("ObjectGUID", draftId).put("MIGGUID", migId)
            .put("Status", "Draft").put("AllSegmentsAndFieldsSelected", true);
        migVersions.put(draftId, new Stored(draftId, draft, now()));
        return draftId;
    }

    /**
     * A MIG version of the starting content: its payload with at least its ObjectGUID (version id)
     * and MIGGUID (MIG id).
     */
    synchronized void putMigVersion(JSONObject payload) {
        String versionId = payload.getString("ObjectGUID");
        migVersions.put(versionId, new Stored(versionId, payload, now()));
    }

    public synchronized void selectAllMigSegmentsAndFields(String versionId) {
        Stored version = existing(migVersions, versionId, "MIG version");
        migVersions.put(versionId, new Stored(versionId, version.payload().put("AllSegmentsAndFieldsSelected", true), now()));
    }

    // ---- catalogue ----

    public synchronized List<SystemType> listSystemTypes() {
        List<SystemType> result = new ArrayList<>();
        systemTypes.values().forEach(type -> result.add(new SystemType(type.getString("id"), type.optString("name", null))));
        return result;
    }

    /**
     * Adds a system type to the catalogue; returns its new id.
     */
    public synchronized String createSystemType(CreateSystemTypeRequest request) {
        String id = newId();
        systemTypes.put(id, new JSONObject(request).put("id", id));
        return id;
    }

    public synchronized String getSystemTypesPayload() {
        return new JSONArray(systemTypes.values()).toString();
    }

    public synchronized List<TypeSystem> listTypeSystems() {
        return copyList(new ArrayList<>(typeSystems.values()), TypeSystem.class);
    }

    public synchronized List<TypeSystemVersion> listTypeSystemVersions(String typeSystemId) {
        return copyList(typeSystemVersions.getOrDefault(typeSystemId, List.of()), TypeSystemVersion.class);
    }

    public synchronized List<Product> listProducts() {
        return copyList(products, Product.class);
    }

    public synchronized List<Adapter> listAdapters(boolean sender) {
        return copyList(sender ? senderAdapters : receiverAdapters, Adapter.class);
    }

    // ---- archive import (cross actions) ----

    public synchronized String uploadArchive(byte[] archive) {
        String id = newId();
        uploadedArchives.put(id, archive.clone());
        return id;
    }

    /**
     * Runs an import task over the uploaded archives named in the task input and keeps its result;
     * returns the task id.
     */
    public synchronized String runImport(ImportRequest request) {
        if (!"IMPORT".equals(request.getAction())) {
            throw new ClientIntegrationException("Unsupported action " + request.getAction());
        }
        ImportTaskResult result = new ImportTaskResult();
        for (ImportRequest.TaskInputItem item : request.getTaskInput()) {
            byte[] archive = uploadedArchives.get(item.getId());
            if (archive == null) {
                throw new ClientIntegrationException("Uploaded file %s is not found".formatted(item.getId()));
            }
            importArchive(archive, result);
        }
        boolean failed = result.getLogEntries().isEmpty()
            || result.getLogEntries().values().stream().anyMatch(entry -> "FAILED".equals(entry.getLogStatus()));
        result.setOverallTaskStatus(failed ? "FAILED" : "COMPLETED");
        // The task has already finished when its id is returned, so getImportTask never sees it
        // running, unlike the tenant's import, which runs in the background and is polled.
        String taskId = newId();
        importTasks.put(taskId, result);
        return taskId;
    }

    public synchronized ImportTaskResult getImportTask(String taskId) {
        ImportTaskResult result = importTasks.get(taskId);
        if (result == null) {
            throw new ClientIntegrationException("Task %s is not found".formatted(taskId));
        }
        return copy(result, ImportTaskResult.class);
    }

    /**
     * Imports every agreement of the archive: each "TradingPartnerAgreementV2/{id}.DEP" lists, in
     * order, the objects to import as {"id", "artifactType"}, each read from its "{folder}/{id}.JSON".
     * An agreement whose objects can't all be imported gets a FAILED log entry.
     */
    private void importArchive(byte[] archive, ImportTaskResult result) {
        Map<String, byte[]> files = unzip(archive);
        files.forEach((name, content) -> {
            if (name.startsWith("TradingPartnerAgreementV2/") && name.endsWith(".DEP")) {
                String agreementId = name.substring("TradingPartnerAgreementV2/".length(), name.length() - ".DEP".length());
                try {
                    importAgreement(new JSONArray(new String(content, StandardCharsets.UTF_8)), files);
                    result.getLogEntries().put(agreementId, new ImportTaskResult.LogEntry("COMPLETED", "Agreement %s is imported".formatted(agreementId)));
                } catch (RuntimeException ex) {
                    result.getLogEntries().put(agreementId, new ImportTaskResult.LogEntry("FAILED", ex.getMessage()));
                }
            }
        });
    }

    private void importAgreement(JSONArray items, Map<String, byte[]> files) {
        BusinessEntity lastEntity = null;
        String lastB2BScenarioDetailsId = null;
        for (int i = 0; i < items.length(); i++) {
            String id = items.getJSONObject(i).getString("id");
            String artifactType = items.getJSONObject(i).getString("artifactType");
            switch (artifactType) {
                case "MIG" -> migVersions.put(id, new Stored(id, file(files, "Mig", id), now()));
                case "MAG" -> magVersions.put(id, new Stored(id, file(files, "Mag", id), now()));
                case "SYSTEM_TYPE" -> systemTypes.put(id, file(files, "SystemType", id));
                case "AGREEMENT_TEMPLATE_V2" -> agreementTemplates.put(id, new Stored(id, file(files, "AgreementTemplateV2", id), now()));
                case "B2B_SCENARIO" -> {
                    b2bScenarioDetails.put(id, new Stored(id, file(files, "B2BScenarioDetails", id), now()));
                    lastB2BScenarioDetailsId = id;
                }
                case "TRADING_PARTNER_AGREEMENT_V2" -> {
                    JSONObject agreement = file(files, "TradingPartnerAgreementV2", id);
                    if (!agreement.has("B2BScenarioDetailsId") && lastB2BScenarioDetailsId != null) {
                        agreement.put("B2BScenarioDetailsId", lastB2BScenarioDetailsId);
                    }
                    agreements.put(id, new Stored(id, agreement, now()));
                }
                case "COMPANY" -> {
                    lastEntity = existingBusinessEntity(COMPANY, null, null);
                    JSONObject payload = file(files, "Company", id).put("id", companyId);
                    lastEntity.content().setTpmObjectDetails(details(companyId, payload, null));
                }
                case "SUBSIDIARY" -> lastEntity = importBusinessEntity(SUBSIDIARY, id, file(files, "Subsidiary", id).put("parentCompanyId", companyId));
                case "TRADING_PARTNER" -> lastEntity = importBusinessEntity(TRADING_PARTNER, id, file(files, "TradingPartner", id));
                case "COMMUNICATION_PARTNER" -> lastEntity = importBusinessEntity(COMMUNICATION_PARTNER, id, file(files, "Communication_Partner", id));
                case "SYSTEM_INSTANCE" -> {
                    JSONObject payload = file(files, "SystemInstance", id);
                    AggregatedTpmObject parent = importParent(payload).content();
                    parent.getSystems().removeIf(system -> system.getId().equals(id));
                    parent.getSystems().add(system(id, payload));
                    parent.getSystemIdToChannels().putIfAbsent(id, new ArrayList<>());
                }
                case "IDENTIFIER" -> {
                    JSONObject payload = file(files, "Identifier", id);
                    AggregatedTpmObject parent = importParent(payload).content();
                    parent.getIdentifiers().removeIf(identifier -> identifier.getId().equals(id));
                    parent.getIdentifiers().add(new Identifier(id, payload.toString(), now()));
                }
                case "COMMUNICATION_CHANNEL_TEMPLATE" -> {
                    JSONObject payload = file(files, "CommunicationChannelTemplate", id);
                    String systemId = payload.getString("ParentId");
                    payload.remove("ParentId");
                    payload.remove("ParentArtifactType");
                    List<Channel> channels = businessEntities.values().stream()
                        .map(entity -> entity.content().getSystemIdToChannels().get(systemId))
                        .filter(list -> list != null).findFirst()
                        .orElseThrow(() -> new ClientIntegrationException("System %s of channel %s is not found".formatted(systemId, id)));
                    channels.removeIf(channel -> channel.getId().equals(id));
                    channels.add(channel(id, payload));
                }
                case "COMPANY_PROFILE_CONFIG", "PARTNER_PROFILE_CONFIG" -> {
                    String folder = artifactType.startsWith("COMPANY") ? "CompanyProfileConfiguration" : "PartnerProfileConfiguration";
                    JSONObject payload = file(files, folder, id);
                    if (lastEntity == null) {
                        throw new ClientIntegrationException("Profile configuration %s has no profile".formatted(id));
                    }
                    lastEntity.content().setProfileConfiguration(details(id, payload, null));
                }
                default -> throw new ClientIntegrationException("Unsupported artifact type %s of %s".formatted(artifactType, id));
            }
        }
    }

    private BusinessEntity importBusinessEntity(String kind, String id, JSONObject payload) {
        BusinessEntity entity = businessEntities.get(id);
        if (entity == null || !entity.kind().equals(kind)) {
            entity = new BusinessEntity(kind, new AggregatedTpmObject());
            businessEntities.put(id, entity);
        }
        entity.content().setTpmObjectDetails(details(id, payload.put("id", id), payload.optString("parentCompanyId", null)));
        return entity;
    }

    /**
     * The entity named by the payload's "ParentId" and "ParentArtifactType", which the payload loses.
     */
    private BusinessEntity importParent(JSONObject payload) {
        String parentType = (String) payload.remove("ParentArtifactType");
        String parentId = (String) payload.remove("ParentId");
        return existingBusinessEntity(parentType, null, COMPANY.equals(parentType) ? null : parentId);
    }

    // ---- helpers ----

    private BusinessEntity findBusinessEntity(String kind, String parentCompanyId, String id) {
        String entityId = COMPANY.equals(kind) ? resolveCompanyId(id) : id;
        BusinessEntity entity = entityId == null ? null : businessEntities.get(entityId);
        if (entity == null || !entity.kind().equals(kind) || !belongsToCompany(entity, parentCompanyId)) {
            return null;
        }
        return entity;
    }

    /**
     * True without a parent company id, else when the entity's parent is that company.
     */
    private boolean belongsToCompany(BusinessEntity entity, String parentCompanyId) {
        return parentCompanyId == null || resolveCompanyId(parentCompanyId).equals(entity.content().getTpmObjectDetails().getParentCompanyId());
    }

    private BusinessEntity existingBusinessEntity(String kind, String parentCompanyId, String id) {
        BusinessEntity entity = findBusinessEntity(kind, parentCompanyId, id);
        if (entity == null) {
            throw new ClientIntegrationException("%s %s is not found".formatted(kind, id));
        }
        return entity;
    }

    private String resolveCompanyId(String id) {
        return id == null || DEFAULT_COMPANY_ID.equals(id) ? companyId : id;
    }

    private static Stored existing(Map<String, Stored> objects, String id, String what) {
        Stored stored = objects.get(id);
        if (stored == null) {
            throw new ClientIntegrationException("%s %s is not found".formatted(what, id));
        }
        return stored;
    }

    private static String migId(Stored version) {
        return version.payload().optString("MIGGUID", version.id());
    }

    private static JSONObject file(Map<String, byte[]> files, String folder, String id) {
        byte[] content = files.get("%s/%s.JSON".formatted(folder, id));
        if (content == null) {
            throw new ClientIntegrationException("File %s/%s.JSON is missing in the archive".formatted(folder, id));
        }
        return new JSONObject(new String(content, StandardCharsets.UTF_8));
    }

    private static Map<String, byte[]> unzip(byte[] archive) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                files.put(entry.getName(), zip.readAllBytes());
            }
        } catch (IOException ex) {
            throw new ClientIntegrationException("The archive can't be read: " + ex.getMessage(), ex);
        }
        return files;
    }

    private static TpmObjectDetails details(String id, JSONObject payload, String parentCompanyId) {
        return new TpmObjectDetails(id, payload.optString("name", null), payload.optString("shortName", null), parentCompanyId,
            payload.toString(), now());
    }

    private static System system(String id, JSONObject payload) {
        payload.put("id", id);
        return new System(id, payload.optString("name", null), payload.optString("alias", null), payload.optString("purpose", null),
            payload.optString("systemType", null), payload.toString(), now());
    }

    private static Channel channel(String id, JSONObject payload) {
        payload.put("id", id);
        return new Channel(id, payload.optString("name", null), payload.optString("alias", null), payload.optString("direction", null),
            payload.optString("adapterType", null), payload.toString(), now());
    }

    private void addTypeSystem(String id, String name, String... versions) {
        typeSystems.put(id, new TypeSystem(id, name));
        List<TypeSystemVersion> list = new ArrayList<>();
        for (String version : versions) {
            list.add(new TypeSystemVersion(version, version));
        }
        typeSystemVersions.put(id, list);
    }

    private static AdministrativeData now() {
        return new AdministrativeData(new Date());
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * A deep copy, so that callers never share objects with the system.
     */
    private static <T> T copy(T value, Class<T> type) {
        try {
            return value == null ? null : MAPPER.readValue(MAPPER.writeValueAsBytes(value), type);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static <T> List<T> copyList(List<T> values, Class<T> type) {
        List<T> result = new ArrayList<>();
        values.forEach(value -> result.add(copy(value, type)));
        return result;
    }
}
