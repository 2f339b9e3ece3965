/*
 * Serves integration objects for an organization. It looks them up by id, criteria, filter,
 * tracked object or test case, and it saves their test and recording configurations, their PRO and
 * CPI object data, scenario mapping results and test-case links. Most reads go through
 * searchByCriteria, which delegates to IntegrationObjectDao; the single-object getters then add
 * defaults, the agent, chain sender metadata or related PRO objects to the returned instance. Test
 * and recording configurations are stored as serialized UTF-8 payloads in external configuration
 * store entries. The two save helpers either overwrite the referenced entry or insert a new one
 * and record its id on the integration object. Most failures are rethrown as ApplicationException
 * whose message carries the object id, and the title when it is known.
 */
package com.garravan.irt.service;

import com.garravan.commons.HashBuilder;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.dto.request.ApplyScenarioMappingRequest;
import com.garravan.irt.common.dto.request.UpdateCpiIntegrationObjectAdditionalDataRequest;
import com.garravan.irt.common.dto.request.UpdateRecordingAndTestConfigOrderExpressionsRequest;
import com.garravan.irt.common.dto.response.ApplyScenarioMappingResponse;
import com.garravan.irt.common.dto.response.GetIntegrationObjectsByFilterResponse;
import com.garravan.irt.common.dto.response.ReceiverMetadataResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.facade.IntegrationObjectServiceFacade;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMapping;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMappingHelper;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.common.model.Credential;
import com.garravan.irt.common.model.DynamicProperty;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.CredentialType;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageMappingFunctions;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.common.model.util.MessageMappingObject;
import com.garravan.irt.common.util.TestConfigurationUtils;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.CpiIntegrationObjectDataMapper;
import com.garravan.irt.dao.ExternalConfigurationStoreEntryMapper;
import com.garravan.irt.dao.IntegrationObjectMapper;
import com.garravan.irt.dao.TestCaseMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.CredentialDao;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.ProIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.initialization.IntegrationObjectModelInitializationService;
import com.garravan.irt.service.resttemplate.RestTemplateService;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.commons.Assert.isTrue;
import static com.garravan.commons.Assert.notEmpty;
import static com.garravan.commons.Assert.notNull;
import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.buildMultiValueMapFromList;
import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.irt.common.facade.scenariomapping.ScenarioMappingHelper.mapMessageHeaderID;
import static com.garravan.irt.common.facade.scenariomapping.ScenarioMappingHelper.removeWildcardVirtualReceiver;
import static com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent;
import static java.lang.String.format;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.Optional.ofNullable;
import static org.apache.commons.collections4.CollectionUtils.filter;
import static org.apache.commons.collections4.CollectionUtils.isEmpty;
import static org.apache.commons.collections4.CollectionUtils.size;
import static org.apache.commons.lang3.StringUtils.countMatches;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;
import static org.apache.commons.lang3.exception.ExceptionUtils.getMessage;

/**
 * Spring service whose constructor Lombok generates over every final field, so a new dependency
 * only needs a private final field. It holds plain mappers and DAO wrappers side by side: the
 * wrappers take a batchMode flag, and the mappers do not.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class IntegrationObjectService implements IntegrationObjectServiceFacade {

    /**
     * Mappers are called with no batchMode. Recording-configuration saves, the CPI data updates
     * and the filter queries go through them, while test-configuration saves go through the DAO
     * wrappers below.
     */
    private final IntegrationObjectMapper integrationObjectMapper;
    private final ExternalConfigurationStoreEntryMapper externalConfigurationStoreEntryMapper;
    private final TestCaseMapper testCaseMapper;
    private final AgentMapper agentMapper;
    private final CpiIntegrationObjectDataMapper cpiIntegrationObjectDataMapper;
    private final UserService userService;
    private final ScenarioMappingService scenarioMappingService;
    private final IntegrationObjectAnalyzer integrationObjectAnalyzer;
    private final AuditService auditService;

    /**
     * DAO wrappers. Each call carries a batchMode flag, which this class passes as false unless
     * its own caller supplies the value.
     */
    private final IntegrationObjectDao integrationObjectDao;
    private final ProIntegrationObjectDataDao proIntegrationObjectDataDao;
    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;
    private final TestCaseDao testCaseDao;
    private final RecordingRequestDao recordingRequestDao;
    private final MessageDao messageDao;
    private final TestingTemplateDao testingTemplateDao;
    private final AgentDao agentDao;
    private final TrackedObjectDao trackedObjectDao;
    private final CredentialDao credentialDao;
    private final RestTemplateService restTemplateService;

    /**
     * Reads integrated configurations from the integration directory, using connection properties
     * taken from an agent. Only retrieveReceiversFromIntegrationDirectory uses it.
     */
    private final IntegratedConfigurationClient integratedConfigurationClient;
    /**
     * Fills the sender scenario on a loaded object, and only when getIntegrationObjectById is
     * called with initSenderScenario set.
     */
    private final IntegrationObjectModelInitializationService integrationObjectModelInitializationService;

    /**
     * Shorthand that loads the object with configurations and object data, but without its agent
     * and without sender scenario initialization.
     */
    public IntegrationObject getIntegrationObjectById(String integrationObjectId, String organizationId, boolean batchMode) {
        return getIntegrationObjectById(integrationObjectId, organizationId, false, false, batchMode);
    }

    /**
     * Loads one object by id, asking the search for object data and both configurations, then
     * fills what the search leaves empty. The blank-id check sits before the try block, so it
     * fails with whatever isTrue throws instead of the wrapped ApplicationException used for every
     * other failure here.
     */
    @Override
    public IntegrationObject getIntegrationObjectById(String integrationObjectId, String organizationId, boolean initAgent, boolean initSenderScenario, boolean batchMode) {
        log.debug("#getIntegrationObjectById(String integrationObjectId, String organizationId, boolean initAgent, boolean batchMode): {}, {}, {}, {}, {}", integrationObjectId, organizationId, initAgent, initSenderScenario, batchMode);
        isTrue(isNotEmpty(integrationObjectId), "Integration Object Id must be not blank!");
        try {
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setIntegrationObjectIds(singletonList(integrationObjectId));
            integrationObjectSearchCriteria.setInitObjectData(true);
            integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
            integrationObjectSearchCriteria.setInitTestConfiguration(true);
            integrationObjectSearchCriteria.setInitObjectData(true);
            // batchMode is passed straight through to the DAO search. The criteria carries a
            // single id, so at most the first result is used below.
            List<IntegrationObject> integrationObjects = searchByCriteria(integrationObjectSearchCriteria, batchMode);
            if (CollectionUtils.isEmpty(integrationObjects)) {
                throw new ApplicationException("Integration object with id " + integrationObjectId + " wasn't found!");
            }
            IntegrationObject integrationObject = integrationObjects.get(0);

            // An object with no stored test configuration gets an empty default instance. Callers
            // such as updateRecordingAndTestConfigOrderExpressions can then read and set its
            // fields without a null check. The id stays null, which later makes the save helper
            // insert a new entry instead of updating one.
            if (integrationObject.getTestConfigurationId() == null) {
                integrationObject.setTestConfiguration(new IntegrationObject.TestConfiguration());
            }
            // Same default for the recording configuration. A null recording configuration id
            // makes saveRecordingConfigurationAndUpdateIntegrationObjectIfNecessary take its
            // insert branch.
            if (integrationObject.getRecordingConfigurationId() == null) {
                integrationObject.setRecordingConfiguration(new IntegrationObject.RecordingConfiguration());
            }

            // The agent is fetched by the object's agentId only on request, as a separate DAO call
            // after the search.
            if (initAgent) {
                Agent agent = agentDao.getById(integrationObject.getAgentId(), batchMode);
                integrationObject.setAgent(agent);
            }

            // CHAIN objects also receive the sender metadata map of their sender IFlow object.
            // That helper logs and swallows its own errors, so a broken sender reference never
            // fails this load.
            if (integrationObject.getObjectType() == IntegrationObjectType.CHAIN) {
                initChainedIFlowSenderTechnicalNameToSenderMetadataList(integrationObject, organizationId, batchMode);
            }

            // Runs after the chain step, so sender scenario initialization sees an object that is
            // otherwise fully filled.
            if (initSenderScenario) {
                integrationObjectModelInitializationService.initSenderScenarioIfNeeds(integrationObject);
            }

            return integrationObject;
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while selecting integration object: " + getMessage(ex), ex);
        }
    }

    /**
     * Loads the object and its related PRO objects, but not its agent.
     */
    public IntegrationObject getIntegrationObjectWithRelatedObjects(String integrationObjectId, String organizationId) {
        return getIntegrationObjectWithRelatedObjects(integrationObjectId, organizationId, false);
    }

    /**
     * Builds on the three-argument getIntegrationObjectById. For objects carrying PRO data, it
     * attaches the tracked object and a list of related objects chosen by object type and wildcard
     * settings. Objects without PRO data come back unchanged, apart from the optional agent.
     */
    public IntegrationObject getIntegrationObjectWithRelatedObjects(String integrationObjectId, String organizationId, boolean initAgent) {
        log.debug("#getIntegrationObjectWithRelatedObjects(String integrationObjectId, String organizationId, boolean initAgent): {}, {}, {}", integrationObjectId, organizationId, initAgent);
        boolean batchMode = false;
        IntegrationObject integrationObject = getIntegrationObjectById(integrationObjectId, organizationId, false);
        // Only PRO data has the additional data that holds tracked-object and related-object ids,
        // so this whole block is skipped for other objects.
        if (integrationObject.getProObjectDataId() != null) {
            ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
            ProIntegrationObjectData.AdditionalData deserializedProIntegrationAdditionalData = proIntegrationObjectData.getDeserializedAdditionalData();

            // The tracked object is loaded only when its id is set in the additional data;
            // otherwise the field is left untouched.
            if (deserializedProIntegrationAdditionalData.getTrackedObjectId() != null) {
                proIntegrationObjectData.setTrackedObject(trackedObjectDao.getById(deserializedProIntegrationAdditionalData.getTrackedObjectId(), false));
            }

            // collect ids of related objects depending on the object type
            String relatedObjectsFieldName = null;
            // The branches are checked in order and the first match wins. A wildcard ICO lists its
            // agreements, and an agreement points back at its wildcard ICO or ICOs. Any other
            // object falls back to bridge child scenarios, then to a bridge parent. For example, a
            // SENDER_AGREEMENT with related wildcard ICO id X yields the set {X}, labelled
            // "Related wildcard sender ICO".
            Set<String> relatedObjectIds = null;
            if (IntegrationObjectType.ICO.equals(integrationObject.getObjectType()) && deserializedProIntegrationAdditionalData.getWildcard() && ChannelDirection.SENDER.equals(deserializedProIntegrationAdditionalData.getWildcardSide())) {
                relatedObjectsFieldName = "Related sender agreements";
                relatedObjectIds = deserializedProIntegrationAdditionalData.getRelatedAgreementIds();
            } else if (IntegrationObjectType.ICO.equals(integrationObject.getObjectType()) && deserializedProIntegrationAdditionalData.getWildcard() && ChannelDirection.RECEIVER.equals(deserializedProIntegrationAdditionalData.getWildcardSide())) {
                relatedObjectsFieldName = "Related receiver agreements";
                relatedObjectIds = deserializedProIntegrationAdditionalData.getRelatedAgreementIds();
            } else if (IntegrationObjectType.SENDER_AGREEMENT.equals(integrationObject.getObjectType())) {
                relatedObjectsFieldName = "Related wildcard sender ICO";
                relatedObjectIds = Collections.singleton(deserializedProIntegrationAdditionalData.getRelatedWildcardIco());
            } else if (IntegrationObjectType.RECEIVER_AGREEMENT.equals(integrationObject.getObjectType())) {
                relatedObjectsFieldName = "Related wildcard receiver ICOs";
                relatedObjectIds = deserializedProIntegrationAdditionalData.getRelatedWildcardIcos();
            } else if (CollectionUtils.isNotEmpty(deserializedProIntegrationAdditionalData.getChildScenariosInTheBridge())) {
                relatedObjectsFieldName = "Related child scenarios";
                relatedObjectIds = deserializedProIntegrationAdditionalData.getChildScenariosInTheBridge();
            } else if (StringUtils.isNotEmpty(deserializedProIntegrationAdditionalData.getParentScenarioInTheBridge())) {
                relatedObjectsFieldName = "Related parent scenario";
                relatedObjectIds = Collections.singleton(deserializedProIntegrationAdditionalData.getParentScenarioInTheBridge());
            }

            // When no branch matched, relatedObjectIds stays null, and neither related objects nor
            // the field name are set.
            if (CollectionUtils.isNotEmpty(relatedObjectIds)) {
                // search related objects
                IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
                integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(relatedObjectIds));
                // Related objects are read with selectProObjectsByCriteria, outside batch mode,
                // and stored with the label chosen above.
                proIntegrationObjectData.setRelatedObjects(integrationObjectDao.selectProObjectsByCriteria(integrationObjectSearchCriteria, false));
                proIntegrationObjectData.setRelatedObjectsFieldName(relatedObjectsFieldName);
            }
        }

        // The agent lookup here ignores batch mode and happens after the related-object search.
        if (initAgent) {
            integrationObject.setAgent(agentDao.getById(integrationObject.getAgentId(), false));
        }

        return integrationObject;
    }

    /**
     * Validates the incoming test configuration against the stored object, normalizes it, and
     * writes it through saveTestConfigurationAndUpdateIntegrationObjectIfNecessary. The entry
     * insert or update and the object update therefore run inside this method's transaction.
     */
    @Transactional
    public void updateTestConfiguration(String integrationObjectId, IntegrationObject.TestConfiguration testConfiguration, String organizationId) {
        boolean batchMode = false;
        // The debug line includes the current user's email, fetched even when debug logging is
        // off, because arguments are evaluated before the call.
        log.debug("#updateTestConfiguration(String integrationObjectId, IntegrationObject.TestConfiguration testConfiguration, String organizationId): {}, {}, {}, run by {}", integrationObjectId, testConfiguration, organizationId, userService.retrieveCurrentUserEmail(false));
        isTrue(isNotEmpty(integrationObjectId), "Integration Object Id must be not blank!");
        IntegrationObject integrationObject = null;
        try {
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setIntegrationObjectIds(singletonList(integrationObjectId));
            integrationObjectSearchCriteria.setInitObjectData(true);
            // Loads only the object data. The stored configuration payload isn't needed, because
            // the serialized new configuration replaces the whole payload.
            List<IntegrationObject> integrationObjects = searchByCriteria(integrationObjectSearchCriteria, false);
            if (CollectionUtils.isEmpty(integrationObjects)) {
                throw new ApplicationException("Integration object with id " + integrationObjectId + " wasn't found!");
            }
            integrationObject = integrationObjects.get(0);
            // Validation runs before normalization. The trims below rely on it having rejected
            // null components and blank ids, names, namespaces and regexes.
            validateTestConfiguration(testConfiguration, integrationObject);

            if (testConfiguration.isHasAggregationSettings()) {
                IntegrationObject.TestConfiguration.AggregationSettings aggregationSettings = testConfiguration.getAggregationSettings();
                // Party ids are optional: a null or whitespace-only one is stored as the empty
                // string. The required fields are trimmed, e.g. " C1 " becomes "C1".
                if (isBlank(aggregationSettings.getSenderComponent().getPartyID())) {
                    aggregationSettings.getSenderComponent().setPartyID("");
                }
                aggregationSettings.getSenderComponent().setComponentID(aggregationSettings.getSenderComponent().getComponentID().trim());
                aggregationSettings.getSenderInterface().setName(aggregationSettings.getSenderInterface().getName().trim());
                aggregationSettings.getSenderInterface().setNamespace(aggregationSettings.getSenderInterface().getNamespace().trim());
                if (isBlank(aggregationSettings.getReceiverComponent().getPartyID())) {
                    aggregationSettings.getReceiverComponent().setPartyID("");
                }
                aggregationSettings.getReceiverComponent().setComponentID(aggregationSettings.getReceiverComponent().getComponentID().trim());
                aggregationSettings.getReceiverInterface().setName(aggregationSettings.getReceiverInterface().getName().trim());
                aggregationSettings.getReceiverInterface().setNamespace(aggregationSettings.getReceiverInterface().getNamespace().trim());
                // Both correlation regexes are trimmed. The optional inbound correlation id
                // template is left as sent.
                aggregationSettings.setInboundMessageCorrelationIdRegex(aggregationSettings.getInboundMessageCorrelationIdRegex().trim());
                aggregationSettings.setOutboundMessageCorrelationIdRegex(aggregationSettings.getOutboundMessageCorrelationIdRegex().trim());
            }
            // remove duplicated expressions
            Set<String> itemIgnoreExpressions = new LinkedHashSet<>(testConfiguration.parseItemIgnoreExpressions());
            // The parsed expressions go into a LinkedHashSet, which keeps first-seen order, and
            // are joined back with ";". A parsed list [a, b, a] is stored as "a;b".
            testConfiguration.setItemIgnoreExpressions(StringUtils.join(itemIgnoreExpressions, ";"));
            // Same de-duplication for the message-properties ignore expressions, applied
            // separately from the item expressions.
            Set<String> messagePropertiesIgnoreExpressions = new LinkedHashSet<>(testConfiguration.parseMessagePropertiesIgnoreExpressions());
            testConfiguration.setMessagePropertiesIgnoreExpressions(StringUtils.join(messagePropertiesIgnoreExpressions, ";"));
            // Runs last, so only a validated and normalized configuration is serialized.
            saveTestConfigurationAndUpdateIntegrationObjectIfNecessary(integrationObject, testConfiguration, batchMode);
        } catch (Exception ex) {
            // The title is added only if the object was loaded before the failure. A lookup
            // failure reports just the id.
            if (integrationObject != null) {
                throw new ApplicationException(
                    String.format(
                        "Error occurred while updating test configuration for integration object %s (%s): %s",
                        integrationObject.getTitle(),
                        integrationObjectId,
                        ex.getMessage()
                    ),
                    ex
                );
            } else {
                throw new ApplicationException(
                    String.format(
                        "Error occurred while updating test configuration for integration object %s: %s",
                        integrationObjectId,
                        ex.getMessage()
                    ),
                    ex
                );
            }
        }
    }

    public void updateRecordingAndTestConfigOrderExpressions(String integrationObjectId, String organizationId,
        UpdateRecordingAndTestConfigOrderExpressionsRequest request) {
        log.debug("#updateRecordingAndTestConfigOrderExpressions(String integrationObjectId, String organizationId, UpdateRecordingAndTestConfigOrderExpressionsRequest request): {}, {}, {}",
            integrationObjectId, organizationId, request);
        boolean batchMode = false;
        isTrue(isNotEmpty(integrationObjectId), "Integration Object Id must be not blank!");
        IntegrationObject integrationObject = null;
        try {
            // getIntegrationObjectById throws when nothing is found, and it supplies default
            // configurations when none is stored. The getters below therefore return non-null
            // configuration objects.
            integrationObject = getIntegrationObjectById(integrationObjectId, organizationId, false);
            if (integrationObject == null) {
                throw new ApplicationException("Integration object with id " + integrationObjectId + " wasn't found!");
            }
            // Example: stored "a" and requested "a" write nothing; stored null and requested "b"
            // writes. With no stored test configuration id, the save inserts a new entry and
            // updates the object.
            if (!Objects.equals(integrationObject.getTestConfiguration().getOrderExpressions(), request.getTestOrderExpression())) {
                integrationObject.getTestConfiguration().setOrderExpressions(request.getTestOrderExpression());
                saveTestConfigurationAndUpdateIntegrationObjectIfNecessary(integrationObject, integrationObject.getTestConfiguration(), batchMode);
            }
            // Checked independently of the test expression, so a request can update one
            // configuration, both, or neither.
            if (!Objects.equals(integrationObject.getRecordingConfiguration().getOrderExpressions(), request.getRecordingOrderExpression())) {
                integrationObject.getRecordingConfiguration().setOrderExpressions(request.getRecordingOrderExpression());
                // Goes through the mapper-based helper, which takes no batchMode. This pass and
                // the test configuration pass above are separate writes.
                saveRecordingConfigurationAndUpdateIntegrationObjectIfNecessary(integrationObject.getRecordingConfiguration(),
                    organizationId, integrationObject);
            }
        } catch (Exception ex) {
            // The object part of the message is "title (id)" when the object was loaded, and the
            // bare id when it wasn't.
            throw new ApplicationException(
                "Error occurred while updating test and recording configuration for integration object %s: %s".formatted(
                    (integrationObject != null
                        ? "%s (%s)".formatted(integrationObject.getTitle(), integrationObjectId)
                        : integrationObjectId),
                    ex.getMessage()
                ),
                ex
            );
        }
    }

    /**
     * Shared by the public update paths. It serializes the configuration to UTF-8 and, when the
     * object already references an entry, overwrites that entry's payload. Otherwise it creates an
     * INT_OBJECT_TEST_CONFIG entry for the object's organization, links it on the object and
     * updates the object row.
     */
    public void saveTestConfigurationAndUpdateIntegrationObjectIfNecessary(IntegrationObject integrationObject, IntegrationObject.TestConfiguration testConfiguration, boolean batchMode) {
        if (integrationObject.getTestConfigurationId() != null) {
            ExternalConfigurationStoreEntry testConfigurationEntry = externalConfigurationStoreEntryDao.getById(integrationObject.getTestConfigurationId(), batchMode);
            testConfigurationEntry.setPayload(IntegrationObject.serializeTestConfiguration(testConfiguration).getBytes(UTF_8));
            // The payload size is the UTF-8 byte count, not the string length: "é" is one
            // character but two bytes.
            testConfigurationEntry.setPayloadSize(testConfigurationEntry.getPayload().length);
            externalConfigurationStoreEntryDao.update(testConfigurationEntry, batchMode);
        } else {
            ExternalConfigurationStoreEntry testConfigurationEntry = new ExternalConfigurationStoreEntry();
            testConfigurationEntry.setOrganizationId(integrationObject.getOrganizationId());
            testConfigurationEntry.setEntryType(ExternalConfigurationStoreEntryType.INT_OBJECT_TEST_CONFIG);
            testConfigurationEntry.setPayload(IntegrationObject.serializeTestConfiguration(testConfiguration).getBytes(UTF_8));
            testConfigurationEntry.setPayloadSize(testConfigurationEntry.getPayload().length);
            // The entry id is copied to the object before the insert. The object row is updated
            // after the insert, so it references an entry already written in the same flow.
            integrationObject.setTestConfigurationId(testConfigurationEntry.getId());
            externalConfigurationStoreEntryDao.insert(testConfigurationEntry, batchMode);
            integrationObjectDao.update(integrationObject, batchMode);
        }
    }

    /**
     * Follows the same update-or-insert pattern as the test-configuration helper, with three
     * differences. It goes through the mappers with no batchMode, takes the organization id from
     * the argument instead of the object, and uses entry type INT_OBJECT_REC_CONFIG.
     */
    private void saveRecordingConfigurationAndUpdateIntegrationObjectIfNecessary(IntegrationObject.RecordingConfiguration recordingConfiguration,
        String organizationId, IntegrationObject integrationObject) {
        if (integrationObject.getRecordingConfigurationId() != null) {
            ExternalConfigurationStoreEntry recordingConfigurationEntry = externalConfigurationStoreEntryMapper.getById(integrationObject.getRecordingConfigurationId());
            recordingConfigurationEntry.setPayload(IntegrationObject.serializeRecordingConfiguration(recordingConfiguration).getBytes(UTF_8));
            recordingConfigurationEntry.setPayloadSize(recordingConfigurationEntry.getPayload().length);
            externalConfigurationStoreEntryMapper.update(recordingConfigurationEntry);
        } else {
            ExternalConfigurationStoreEntry recordingConfigurationEntry = new ExternalConfigurationStoreEntry();
            recordingConfigurationEntry.setOrganizationId(organizationId);
            recordingConfigurationEntry.setEntryType(ExternalConfigurationStoreEntryType.INT_OBJECT_REC_CONFIG);
            recordingConfigurationEntry.setPayload(IntegrationObject.serializeRecordingConfiguration(recordingConfiguration).getBytes(UTF_8));
            recordingConfigurationEntry.setPayloadSize(recordingConfigurationEntry.getPayload().length);
            // As with test configurations, the new entry id is set on the object before the entry
            // insert and the object update that persists the link.
            integrationObject.setRecordingConfigurationId(recordingConfigurationEntry.getId());
            externalConfigurationStoreEntryMapper.insert(recordingConfigurationEntry);
            integrationObjectMapper.update(integrationObject);
        }
    }

    /**
     * Replaces the recording configuration of one object. Its steps are the lookup, validation of
     * the run-steps settings, and an update or insert of the configuration entry.
     */
    @Transactional
    public void updateRecordingConfiguration(String integrationObjectId, IntegrationObject.RecordingConfiguration recordingConfiguration, String organizationId) {
        boolean batchMode = false;
        log.debug("#updateRecordingConfiguration(String integrationObjectId, IntegrationObject.RecordingConfiguration recordingConfiguration, String organizationId) : {}, {}, {}, run by {}", integrationObjectId, recordingConfiguration, organizationId, userService.retrieveCurrentUserEmail(false));
        isTrue(isNotEmpty(integrationObjectId), "Integration Object Id must be not blank!");
        IntegrationObject integrationObject = null;
        try {
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setIntegrationObjectIds(singletonList(integrationObjectId));
            // Uses the mapper query without object data, since only the object row is needed: its
            // id, title and recording configuration id.
            List<IntegrationObject> integrationObjects = integrationObjectMapper.selectWithoutObjectDataByCriteria(integrationObjectSearchCriteria);
            if (CollectionUtils.isEmpty(integrationObjects)) {
                throw new ApplicationException("Integration object with id " + integrationObjectId + " wasn't found!");
            }
            integrationObject = integrationObjects.get(0);
            // Validation comes after the lookup, so a missing object is reported before an invalid
            // configuration.
            validateRecordingConfiguration(recordingConfiguration);
            saveRecordingConfigurationAndUpdateIntegrationObjectIfNecessary(recordingConfiguration, organizationId, integrationObject);
        } catch (Exception ex) {
            if (integrationObject != null) {
                throw new ApplicationException(String.format("Error occurred while updating recording configuration for integration object %s (%s): %s", integrationObject.getTitle(), integrationObjectId, getMessage(ex)), ex);
            } else {
                throw new ApplicationException(String.format("Error occurred while updating recording configuration for integration object %s: %s", integrationObjectId, getMessage(ex)), ex);
            }
        }
    }

    /**
     * Returns one filtered list of PRO or other-platform objects together with a count. It
     * resolves the platform, prepares the filter, runs the platform-specific select and count
     * queries, and then decorates the list with configurations and counters.
     */
    public GetIntegrationObjectsByFilterResponse getIntegrationObjectsByFilter(IntegrationObjectFilter integrationObjectFilter) {
        log.debug("#getIntegrationObjectsByFilter(IntegrationObjectFilter integrationObjectFilter): {}", integrationObjectFilter);
        boolean batchMode = false;
        // Either agentId or platform must be supplied. When agentId is present, the agent's
        // platform replaces any platform given in the filter.
        if (StringUtils.isEmpty(integrationObjectFilter.getAgentId()) && integrationObjectFilter.getPlatform() == null) {
            throw new ApplicationException("agentId or platfrom must not be null");
        }
        Platform platform = integrationObjectFilter.getPlatform();
        if (StringUtils.isNotEmpty(integrationObjectFilter.getAgentId())) {
            // The agent is looked up within the filter's organization, and a missing agent is an
            // error.
            Agent agent = agentMapper.getByIdAndOrganizationId(integrationObjectFilter.getAgentId(), integrationObjectFilter.getOrganizationId());
            if (agent == null) {
                throw new ApplicationException(String.format("Cannot find agent with id %s", integrationObjectFilter.getAgentId()));
            }
            platform = agent.getPlatform();
        }

        // Only platforms returned by getAvailablePlatformsForCreatingAndTestingIntegrationObjects
        // are accepted.
        if (!Platform.getAvailablePlatformsForCreatingAndTestingIntegrationObjects().contains(platform)) {
            throw new ApplicationException("Unexpected Agent Platform type: " + platform.name());
        }
        // The filter is prepared in this order before querying: sort columns are validated, the
        // user-name map from userService is attached, parameters are wrapped, and default sorts
        // are set for the resolved platform.
        integrationObjectFilter.validateSortEntitiesColumnNames();
        integrationObjectFilter.initMappedSapUserNames(userService.getSapUserNameToIrtUserName(integrationObjectFilter.getOrganizationId(), false));
        integrationObjectFilter.wrapParams();
        integrationObjectFilter.eraseRedundantSortsAndAddDefaultSortsIfNecessary(platform);
        List<IntegrationObject> integrationObjects;
        int totalCountOfIntegrationObjectsByFilter;
        // PRO uses its own select and count queries, and every other accepted platform uses the
        // Hcp ones. The count comes from a separate query and is returned alongside the list.
        if (Platform.PRO.equals(platform)) {
            integrationObjects = integrationObjectMapper.selectProObjectsByFilter(integrationObjectFilter);
            totalCountOfIntegrationObjectsByFilter = integrationObjectMapper.getCountOfProObjectsByFilter(integrationObjectFilter);
        } else {
            integrationObjects = integrationObjectMapper.selectHcpObjectsByFilter(integrationObjectFilter);
            totalCountOfIntegrationObjectsByFilter = integrationObjectMapper.getCountOfHcpObjectsByFilter(integrationObjectFilter);
        }
        // The select returns bare objects. Test and recording configurations and counters are then
        // filled in for the whole list by one call each.
        integrationObjectDao.initTestConfiguration(integrationObjects, integrationObjectFilter.getOrganizationId(), batchMode);
        integrationObjectDao.initRecordingConfiguration(integrationObjects, integrationObjectFilter.getOrganizationId(), batchMode);
        integrationObjectDao.setCountersForIntegrationObjects(integrationObjects, batchMode);

        return new GetIntegrationObjectsByFilterResponse(totalCountOfIntegrationObjectsByFilter, integrationObjects);
    }

    /**
     * Same as the three-argument overload, but nothing found is an error instead of null.
     */
    public IntegrationObject getSingleObjectByCriteria(IntegrationObjectSearchCriteria searchCriteria, boolean batchMode) {
        return getSingleObjectByCriteria(searchCriteria, false, batchMode);
    }

    /**
     * Exactly one match is expected. Zero matches return null only when returnNullIfNotFound is
     * set, and two or more always throw with the count, e.g. "2 objects found by criteria ... but
     * only one was expected".
     */
    public IntegrationObject getSingleObjectByCriteria(IntegrationObjectSearchCriteria searchCriteria, boolean returnNullIfNotFound, boolean batchMode) {
        log.debug("#getSingleObjectByCriteria(IntegrationObjectSearchCriteria searchCriteria, boolean batchMode): {}, {}", searchCriteria, batchMode);
        List<IntegrationObject> integrationObjects = integrationObjectDao.searchByCriteria(searchCriteria, batchMode);
        if (isEmpty(integrationObjects)) {
            if (returnNullIfNotFound) {
                return null;
            } else {
                throw new ApplicationException(String.format("Can't find any object by criteria %s", searchCriteria));
            }
        }
        if (size(integrationObjects) > 1) {
            throw new ApplicationException(String.format("%d objects found by criteria %s but only one was expected", size(integrationObjects), searchCriteria));
        }
        return integrationObjects.get(0);
    }

    /**
     * Uses the DAO overload that takes no batchMode.
     */
    public List<IntegrationObject> searchByCriteria(IntegrationObjectSearchCriteria searchCriteria) {
        log.debug("#searchByCriteria(IntegrationObjectSearchCriteria searchCriteria): {}", searchCriteria);
        return integrationObjectDao.searchByCriteria(searchCriteria);
    }

    /**
     * The overload that most lookups in this class go through.
     */
    public List<IntegrationObject> searchByCriteria(IntegrationObjectSearchCriteria searchCriteria,
                                                    boolean batchMode) {
        log.debug("#searchByCriteria(IntegrationObjectSearchCriteria searchCriteria, boolean batchMode): {}, {}",
            searchCriteria, batchMode);
        return integrationObjectDao.searchByCriteria(searchCriteria, batchMode);
    }

    /**
     * Reads the object's integrated configuration live from the integration directory, using its
     * agent's connection properties. The result is flattened to one response per receiver, rule
     * and interface. A receiver with two rules holding one and two interfaces yields three entries
     * that share that receiver.
     */
    public List<ReceiverMetadataResponse> retrieveReceiversFromIntegrationDirectory(String integrationObjectId, String organizationId)
        throws DirectoryOperationException {
        log.debug("#retrieveReceiversFromIntegrationDirectory(String integrationObjectId): {}", integrationObjectId);
        // Only null is rejected up front. Any other id goes to the search.
        notNull(integrationObjectId, "Integration Object Id should not be null!");

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(integrationObjectId));
        List<IntegrationObject> integrationObjectResults = searchByCriteria(integrationObjectSearchCriteria, false);
        if (CollectionUtils.isEmpty(integrationObjectResults)) {
            throw new ApplicationException(format("Integration object with id = %s not found", integrationObjectId));
        }
        IntegrationObject integrationObject = integrationObjectResults.get(0);

        // The object's agent, read by the mapper without batch mode, supplies the connection
        // properties for the directory call.
        Agent agent = agentMapper.getById(integrationObject.getAgentId());
        ConnectionProperties connectionProperties = extractConnectionPropertiesFromAgent(agent);
        // The object is read as PRO data, and its header identifies the single configuration to
        // request.
        MessageHeaderID header = integrationObject.<ProIntegrationObjectData>getConcreteObjectData(ProIntegrationObjectData.class).getHeader();
        List<IntegratedConfiguration> integratedConfigurationResults = integratedConfigurationClient.read(connectionProperties, Collections.singletonList(header));
        // An empty directory result gives an empty list, not an error.
        if (CollectionUtils.isEmpty(integratedConfigurationResults)) {
            return new ArrayList<>();
        }

        // Only the first configuration returned is used, matching the single header requested.
        IntegratedConfiguration integratedConfiguration = integratedConfigurationResults.get(0);
        List<ReceiverMetadataResponse> receiverMetadataResponses = new ArrayList<>();
        for (ReceiverInterfaces receiverInterface : integratedConfiguration.getReceiverInterfaces()) {
            for (IntegratedConfigurationReceiverInterfaceRule rule : receiverInterface.getReceiverInterfaceRule()) {
                for (DesignObjectID designObjectID : rule.getInterface()) {
                    ReceiverMetadataResponse receiverMetadataResponse = new ReceiverMetadataResponse(receiverInterface.getReceiver(), designObjectID);
                    receiverMetadataResponses.add(receiverMetadataResponse);
                }
            }
        }
        log.debug("receiverMetadataResponses = {}", receiverMetadataResponses);

        return receiverMetadataResponses;
    }

    /**
     * Removes the links between one integration object and the given test cases, then saves one
     * audit entry that names every detached test case and the object. The object and at least one
     * of the test cases must exist in the organization.
     */
    public void detachTestCases(String integrationObjectId, List<String> linkedTestCaseIds, String organizationId) {
        log.debug("#detachTestCases(String integrationObjectId, List<String> linkedTestCaseIds, String organizationId): {}, {}, {}", integrationObjectId, linkedTestCaseIds, organizationId);
        boolean batchMode = false;
        notNull(integrationObjectId, "Integration Object Id should not be null");
        // A null or empty id list is rejected before any lookup.
        notEmpty(linkedTestCaseIds, "Linked Test Case Ids should not be empty");

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(integrationObjectId));
        List<IntegrationObject> intObjectsSearchResult = searchByCriteria(integrationObjectSearchCriteria, false);
        if (CollectionUtils.isEmpty(intObjectsSearchResult)) {
            throw new ApplicationException("Integration object with id " + integrationObjectId + " not found!");
        }
        IntegrationObject integrationObject = intObjectsSearchResult.get(0);

        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(linkedTestCaseIds);
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, false);
        if (CollectionUtils.isEmpty(testCases)) {
            throw new ApplicationException("Test Cases with ids " + linkedTestCaseIds + " not found!");
        }
        // The id list is replaced by the ids actually found, so unknown ids are dropped before the
        // links are removed. Requesting [t1, t9] when only t1 exists detaches only t1.
        linkedTestCaseIds = getValuesList(testCases, AbstractEntity::getId);

        AuditEntry testCaseAuditEntry = AuditService.objectLifecycleAuditEntry(userService.retrieveCurrentUserName(false), EventName.CHANGED, organizationId);
        // The audit header is plural for more than one found test case and singular for one.
        if (testCases.size() > 1) {
            testCaseAuditEntry.setMessageHeader("Test Cases were detached from Integration Object");
        } else {
            testCaseAuditEntry.setMessageHeader("Test Case was detached from Integration Object");
        }
        for (TestCase testCase : testCases) {
            AuditService.addTestCaseLinkToAuditEntry(testCaseAuditEntry, testCase);
        }
        AuditService.addIntegrationObjectLinkToAuditEntry(testCaseAuditEntry, integrationObject);

        // remove link between Test Case and Integration Object
        testCaseDao.deleteLinkToTestObjectByTestObjectIdAndTestCaseIds(integrationObjectId, linkedTestCaseIds, false);

        // save AuditEntry to DB
        auditService.saveInTheSameTransaction(testCaseAuditEntry);
    }

    /**
     * For each chosen source object, records a target object on each eligible licensed test
     * system. On the object's own agent the target is the object itself. On other systems it is
     * the first object matched by mapped header hash (PRO) or by stored hash (CPI), or no target
     * when nothing matches. Results are grouped by source object id in the response.
     */
    public ApplyScenarioMappingResponse applyScenarioMapping(ApplyScenarioMappingRequest applyScenarioMappingRequest, String organizationId) throws LicenseException {
        log.debug("#applyScenarioMapping(ApplyScenarioMappingRequest applyScenarioMappingRequest, String organizationId): {}, {}", applyScenarioMappingRequest, organizationId);
        boolean batchMode = false;
        notNull(applyScenarioMappingRequest.getStrategy(), "Strategy must be not null!");

        ApplyScenarioMappingResponse applyScenarioMappingResponse = new ApplyScenarioMappingResponse();
        applyScenarioMappingResponse.setUsedStrategy(applyScenarioMappingRequest.getStrategy());

        // The scenario mapping is read once and reused for every PRO lookup below.
        ScenarioMapping scenarioMapping = scenarioMappingService.getScenarioMapping(organizationId, false);

        AgentSearchCriteria licensedTestSystemsSearchCriteria = new AgentSearchCriteria(organizationId);
        // All agents of the organization are read. The id map below is built before the filter, so
        // source agents that are not candidate test systems can still be looked up by id.
        List<Agent> licensedTestSystems = agentMapper.searchByCriteria(licensedTestSystemsSearchCriteria);

        notEmpty(licensedTestSystems, "At least one agent must be linked as licensed tests system!");

        Map<String, Agent> licensedTestSystemsMap = buildIdToObjectMap(licensedTestSystems, AbstractEntity::getId);
        // CollectionUtils.filter removes, in place, agents flagged as production systems,
        // decentral adapter engines or excluded from default test-system resolution. The remaining
        // list holds the candidate test systems.
        filter(licensedTestSystems, licensedTestSystem -> !(licensedTestSystem.getDeserializedAdditionalData().isProductionSystem() || licensedTestSystem.getDeserializedAdditionalData().isDecentralAdapterEngine() || licensedTestSystem.getDeserializedAdditionalData().isDontResolveAsDefaultTestSystem()));

        // A LinkedHashMap keeps agents in insertion order, which is the order results are built
        // in.
        Map<String, List<IntegrationObject>> agentIdToIntegrationObjectsMap = new LinkedHashMap<>();

        switch (applyScenarioMappingRequest.getStrategy()) {
            case ALL_INTEGRATION_OBJECTS_OF_CHOSEN_AGENT -> {
                // Takes every object of the one agent; finding none is an error.
                notNull(applyScenarioMappingRequest.getAgentId(), "Agent id must be not null!");

                IntegrationObjectSearchCriteria agentIntegrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
                agentIntegrationObjectSearchCriteria.setInitObjectData(true);
                agentIntegrationObjectSearchCriteria.setAgentId(applyScenarioMappingRequest.getAgentId());
                List<IntegrationObject> agentIntegrationObjects = searchByCriteria(agentIntegrationObjectSearchCriteria, false);

                notEmpty(agentIntegrationObjects, "Agent integration objects of agent " + applyScenarioMappingRequest.getAgentId() + " were not found!");

                agentIdToIntegrationObjectsMap.put(applyScenarioMappingRequest.getAgentId(), agentIntegrationObjects);
            }
            case CHOSEN_INTEGRATION_OBJECTS -> {
                // Takes the listed objects, which may belong to several agents.
                notEmpty(applyScenarioMappingRequest.getAgentObjectIds(), "Agent object ids must be not empty!");

                IntegrationObjectSearchCriteria agentIntegrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
                agentIntegrationObjectSearchCriteria.setInitObjectData(true);
                agentIntegrationObjectSearchCriteria.setIntegrationObjectIds(applyScenarioMappingRequest.getAgentObjectIds());
                List<IntegrationObject> agentIntegrationObjects = searchByCriteria(agentIntegrationObjectSearchCriteria, false);

                notEmpty(agentIntegrationObjects, "Agent integration objects were not found!");

                // The objects are grouped by agentId, so each agent's objects are processed
                // together below.
                agentIdToIntegrationObjectsMap.putAll(buildMultiValueMapFromList(agentIntegrationObjects, IntegrationObject::getAgentId, IntegrationObject::getSelf));
            }
        }

        // Each source agent is paired with every candidate test system, after the skips below.
        agentIdToIntegrationObjectsMap.forEach((agentId, integrationObjectsOfAgent) -> {
            Agent agentSystem = licensedTestSystemsMap.get(agentId);

            for (Agent licensedTestSystem : licensedTestSystems) {
                // Agents with confidential data are mapped only onto secured test systems. Virtual
                // test systems are skipped for every agent.
                if (agentSystem.isHasConfidentialData() && !licensedTestSystem.isSecuredTestSystem()) {
                    continue;
                }

                if (licensedTestSystem.isVirtual()) {
                    continue;
                }

                // When the candidate is the object's own agent, the object maps to itself with the
                // same system id on both sides.
                if (licensedTestSystem.getId().equals(agentId)) {

                    integrationObjectsOfAgent.forEach(agentIntegrationObject -> {

                        // Each object gets a result list even if no entry is added, so a receiver
                        // determination on its own system appears with an empty list.
                        if (!applyScenarioMappingResponse.getIntegrationObjectsMappingResult().containsKey(agentIntegrationObject.getId())) {
                            applyScenarioMappingResponse.getIntegrationObjectsMappingResult().put(agentIntegrationObject.getId(), new ArrayList<>());
                        }

                        // Receiver determinations are left out only on their own system. On other
                        // systems, getTestObjectsForPro looks up matching ICOs for them instead.
                        if (agentIntegrationObject.getObjectType().equals(IntegrationObjectType.RECEIVER_DETERMINATION)) {
                            // no sense to process receiver determinations
                        } else {
                            applyScenarioMappingResponse.getIntegrationObjectsMappingResult().get(agentIntegrationObject.getId()).add(
                                new ApplyScenarioMappingResponse.IntegrationObjectsMappingResultValue(
                                    agentIntegrationObject.getAgentSystemId(),
                                    agentIntegrationObject.getAgentSystemId(),
                                    agentIntegrationObject,
                                    agentIntegrationObject
                                )
                            );
                        }
                    });
                } else {

                    integrationObjectsOfAgent.forEach(agentIntegrationObject -> {
                        if (!applyScenarioMappingResponse.getIntegrationObjectsMappingResult().containsKey(agentIntegrationObject.getId())) {
                            applyScenarioMappingResponse.getIntegrationObjectsMappingResult().put(agentIntegrationObject.getId(), new ArrayList<>());
                        }
                        // Objects with PRO data match by the scenario-mapped header hash, and all
                        // others by their CPI hash. Null is passed as the deleted flag and false
                        // as batchMode.
                        List<IntegrationObject> testObjectSearchResult = agentIntegrationObject.getProObjectDataId() != null
                            ? getTestObjectsForPro(organizationId, licensedTestSystem, agentIntegrationObject, scenarioMapping, null, false)
                            : getTestObjectsForCpi(organizationId, licensedTestSystem, agentIntegrationObject, null, false);

                        // Only the first match is used when several objects share the hash.
                        if (CollectionUtils.isNotEmpty(testObjectSearchResult)) {
                            // route found
                            log.debug("Scenario mapping was applied during test case creation between objects: {}({}) -> {}({})",
                                agentIntegrationObject.getObjectData().getTitle(), agentIntegrationObject.getAgentSystemId(),
                                testObjectSearchResult.get(0).getObjectData().getTitle(), licensedTestSystem.getSystemId());

                            applyScenarioMappingResponse.getIntegrationObjectsMappingResult().get(agentIntegrationObject.getId()).add(
                                new ApplyScenarioMappingResponse.IntegrationObjectsMappingResultValue(
                                    agentIntegrationObject.getAgentSystemId(),
                                    testObjectSearchResult.get(0).getAgentSystemId(),
                                    agentIntegrationObject,
                                    testObjectSearchResult.get(0)
                                )
                            );
                        } else {
                            // route not found
                            applyScenarioMappingResponse.getIntegrationObjectsMappingResult().get(agentIntegrationObject.getId()).add(
                                new ApplyScenarioMappingResponse.IntegrationObjectsMappingResultValue(
                                    agentIntegrationObject.getAgentSystemId(),
                                    licensedTestSystem.getSystemId(),
                                    agentIntegrationObject,
                                    null
                                )
                            );
                        }
                    });
                }
            }
        });

        return applyScenarioMappingResponse;
    }

    /**
     * Lists the recording requests for one object that are STARTED or FINISHED and have no test
     * run. Each is then filled with its testing template and with inbound, outbound and remotely
     * stored message counts, each count queried once for all request ids.
     */
    public List<RecordingRequest> getRecordingRequestsByIntegrationObjectId(String integrationObjectId, String organizationId) {
        log.debug("#getRecordingRequestsByIntegrationObjectId(String integrationObjectId, String organizationId): {}, {}", integrationObjectId, organizationId);
        boolean batchMode = false;
        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
        recordingRequestSearchCriteria.setIntegrationObjectId(integrationObjectId);
        recordingRequestSearchCriteria.setTestRunIdNull(true);
        recordingRequestSearchCriteria.setRecordingStatuses(Arrays.asList(RecordingStatus.STARTED, RecordingStatus.FINISHED));
        List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, false);

        // With no requests, the template and count queries are skipped and the empty list is
        // returned.
        if (CollectionUtils.isNotEmpty(recordingRequests)) {
            List<String> testingTemplateIds = getValuesList(recordingRequests, RecordingRequest::getTestingTemplateId);
            TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
            testingTemplateSearchCriteria.setTestingTemplateIds(testingTemplateIds);
            List<TestingTemplate> testingTemplates = testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, false);

            // Templates are loaded in one query for all requests and then attached to each request
            // by the model helper.
            RecordingRequest.fillTestingTemplates(recordingRequests, testingTemplates);

            List<String> recordingRequestIds = getValuesList(recordingRequests, AbstractEntity::getId);
            RecordingRequest.fillInboundCount(recordingRequests, messageDao.selectInboundCountByRecordingRequestIds(recordingRequestIds, false));
            RecordingRequest.fillOutboundCount(recordingRequests, messageDao.selectOutboundCountByRecordingRequestIds(recordingRequestIds, false));
            RecordingRequest.fillAllPayloadsLoaded(recordingRequests, messageDao.selectStoredRemotelyCountByRecordingRequestIds(recordingRequestIds, false));
        }
        return recordingRequests;
    }

    /**
     * Replaces the PRO additional data of one object, after checks on message mappings, scenario
     * type and retrieving way. The new data is then reanalyzed, serialized and written.
     */
    @Transactional
    public void updateProIntegrationObjectData(String integrationObjectId, ProIntegrationObjectData.AdditionalData proIntegrationObjectDataAdditionalData, String organizationId, boolean batchMode) {
        // Loaded with its agent (initAgent true), without sender scenario initialization.
        IntegrationObject integrationObject = getIntegrationObjectById(integrationObjectId, organizationId, true, false, batchMode);
        if (!ofNullable(integrationObject).isPresent()) {
            throw new ApplicationException(String.format("Cannot find pro integration object with id %s", integrationObjectId));
        }
        ProIntegrationObjectData existingProIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        // The old and new message mapping objects are passed together to the validator, and a
        // false result rejects the update.
        if (!MessageMappingFunctions.validateMessageMappingObjects(existingProIntegrationObjectData.getDeserializedAdditionalData().getMessageMappingObjects(), proIntegrationObjectDataAdditionalData.getMessageMappingObjects())) {
            throw new ApplicationException("Error occurred while updating pro integration object data. Couldn't create message mapping with deprecated function!");
        }
        // The scenario type may change only when the request sets its override flag; an unchanged
        // type passes either way.
        if (!proIntegrationObjectDataAdditionalData.isOverrideScenarioType() && !Objects.equals(
            existingProIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType(),
            proIntegrationObjectDataAdditionalData.getScenarioProcessingType())) {
            throw new ApplicationException("Scenario Type can be changed only if 'Override Scenario Type' checkbox is enabled");
        }

        // Without the override flag, the requested retrieving way must equal the stored one, and
        // it is then replaced by the stored default. Example: with stored way A, default B and no
        // override, a request for A passes and is saved as B, while a request for C throws.
        if (!proIntegrationObjectDataAdditionalData.isOverrideProMessagesRetrievingWay()
            && !Objects.equals(
            existingProIntegrationObjectData.getDeserializedAdditionalData().getProMessagesRetrievingWay(),
            proIntegrationObjectDataAdditionalData.getProMessagesRetrievingWay()
        )) {
            throw new ApplicationException("Messages Retrieving Way can be changed only if 'Override Pro Messages Retrieving Way' checkbox is enabled");
        } else if (!proIntegrationObjectDataAdditionalData.isOverrideProMessagesRetrievingWay()) {
            proIntegrationObjectDataAdditionalData.setProMessagesRetrievingWay(existingProIntegrationObjectData.getDeserializedAdditionalData().getDefaultProMessagesRetrievingWay());
        }

        // The short-name column is derived from the new scenario type before the new data is
        // swapped in.
        existingProIntegrationObjectData.setProcessingTypeShortName(proIntegrationObjectDataAdditionalData.getScenarioProcessingType().getShortName());
        existingProIntegrationObjectData.setDeserializedAdditionalData(proIntegrationObjectDataAdditionalData);
        // Order matters: the analyzer works on the new additional data and may change it, so
        // serialization must follow it for those results to be stored.
        integrationObjectAnalyzer.analyze(integrationObject); // reanalyze with the updated additional data
        existingProIntegrationObjectData.serializeAdditionalData();
        proIntegrationObjectDataDao.update(existingProIntegrationObjectData, batchMode);
    }

    /**
     * Reruns the analyzer over every non-deleted object of a PRO agent. It writes back only
     * objects whose serialized additional data changed, comparing the strings before and after.
     * Non-PRO agents are logged and skipped.
     */
    @Transactional
    public void analyzeAllProAgentScenarios(Agent agent) {
        log.debug("#analyzeAllProAgentScenarios(Agent agent): {}", agent);
        boolean batchMode = false;
        if (!Platform.PRO.equals(agent.getPlatform())) {
            log.warn("IntegrationObjectAnalyzer works only for PI agents. Agent: {}", agent);
            return;
        }
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
        integrationObjectSearchCriteria.setAgentId(agent.getId());
        integrationObjectSearchCriteria.setDeleted(false);
        List<IntegrationObject> integrationObjects = integrationObjectDao.selectProObjectsByCriteria(integrationObjectSearchCriteria, false);
        // The given agent is attached to each object up front, so no per-object agent lookup is
        // needed.
        IntegrationObject.fillAgent(integrationObjects, asList(agent));
        for (IntegrationObject integrationObject : integrationObjects) {
            ProIntegrationObjectData proIntegrationObjectData = integrationObject.getProIntegrationObjectData();
            String oldAdditionalData = proIntegrationObjectData.getAdditionalData();
            // The old string is captured before the analyzer runs, because analysis and
            // serialization rewrite the additional data in place.
            integrationObjectAnalyzer.analyze(integrationObject);
            proIntegrationObjectData.serializeAdditionalData();
            String newAdditionalData = proIntegrationObjectData.getAdditionalData();
            // StringUtils.equals treats two nulls as equal, so an object with no additional data
            // before or after isn't written.
            if (!StringUtils.equals(oldAdditionalData, newAdditionalData)) {
                proIntegrationObjectDataDao.update(proIntegrationObjectData, batchMode);
            }
        }
    }

    /**
     * Copies the sender IFlow, chained IFlows, OAuth flag, token URL, client id and order-number
     * flag from the request. A new client secret is stored encrypted in a credential row. Cached
     * rest template entries for the object are cleared when any credential-related value changed.
     */
    @Transactional
    public void updateCpiIntegrationObjectData(
        String integrationObjectId,
        UpdateCpiIntegrationObjectAdditionalDataRequest request,
        String organizationId
    ) {
        log.debug("#updateCpiIntegrationObjectData: integrationObjectId = {}, request = {}, organizationId = {}", integrationObjectId, request, organizationId);
        IntegrationObject integrationObject = getIntegrationObjectById(integrationObjectId, organizationId, false);
        CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getCpiIntegrationObjectData();

        // The OAuth flag, token URL and client id are compared before they are overwritten below.
        // A created or changed secret later also sets the flag.
        boolean credentialParametersChanged = false;
        if (!Objects.equals(
            cpiIntegrationObjectData.getDeserializedAdditionalData().isUseOAuthForTesting(),
            request.isUseOAuthForTesting()
        ) || !Objects.equals(
            cpiIntegrationObjectData.getDeserializedAdditionalData().getApiProxyTokenUrl(),
            request.getApiProxyTokenUrl()
        ) || !Objects.equals(
            cpiIntegrationObjectData.getDeserializedAdditionalData().getApiProxyClientId(),
            request.getApiProxyClientId()
        )) {
            credentialParametersChanged = true;
        }

        cpiIntegrationObjectData.getDeserializedAdditionalData().setSenderIFlow(request.getSenderIFlow());
        cpiIntegrationObjectData.getDeserializedAdditionalData().setChainedIFlows(request.getChainedIFlows());
        cpiIntegrationObjectData.getDeserializedAdditionalData().setUseOAuthForTesting(request.isUseOAuthForTesting());
        cpiIntegrationObjectData.getDeserializedAdditionalData().setApiProxyTokenUrl(request.getApiProxyTokenUrl());
        cpiIntegrationObjectData.getDeserializedAdditionalData().setApiProxyClientId(request.getApiProxyClientId());
        cpiIntegrationObjectData.getDeserializedAdditionalData().setInitInboundMessageOrderNumberFromSapApplicationId(
            request.isInitInboundMessageOrderNumberFromSapApplicationId()
        );

        String apiProxyClientSecret = request.getApiProxyClientSecret();
        // A secret is stored only when OAuth is enabled and the value is non-blank and not the
        // literal "SECURED". Otherwise the existing credential is left as it is.
        if (request.isUseOAuthForTesting() && isNotBlank(apiProxyClientSecret) && !"SECURED".equals(apiProxyClientSecret)) {
            GarravanCipher garravanCipher = GarravanCipher.create();

            Credential credential = null;
            // An existing credential id is looked up first. If the id is unset or no row is found,
            // a new credential is inserted and its id is saved in the additional data.
            if (cpiIntegrationObjectData.getDeserializedAdditionalData().getApiProxyClientSecretCredentialId() != null) {
                credential = credentialDao.selectById(
                    cpiIntegrationObjectData.getDeserializedAdditionalData().getApiProxyClientSecretCredentialId()
                );
            }

            if (credential == null) {
                credential = new Credential();
                credential.setType(CredentialType.API_PROXY_CLIENT_SECRET);
                credential.setValue(garravanCipher.encrypt(apiProxyClientSecret));
                credentialDao.insert(credential);
                // This id reaches the database only because the additional data is serialized
                // after this block.
                cpiIntegrationObjectData.getDeserializedAdditionalData().setApiProxyClientSecretCredentialId(credential.getId());
                credentialParametersChanged = true;
            } else {
                // The stored value is decrypted and compared, so sending the same secret again
                // neither rewrites the row nor marks a change.
                String existentValue = garravanCipher.decrypt(credential.getValue());
                if (!apiProxyClientSecret.equals(existentValue)) {
                    credential.setValue(garravanCipher.encrypt(apiProxyClientSecret));
                    credentialDao.update(credential);
                    credentialParametersChanged = true;
                }
            }
        }

        // Serialized before the chain check, which throws before the mapper update, so a CHAIN
        // with a missing sender or chained IFlows isn't written.
        cpiIntegrationObjectData.serializeAdditionalData();
        if (integrationObject.getObjectType() == IntegrationObjectType.CHAIN) {
            cpiIntegrationObjectData.throwExceptionIfSenderOrChainedIFlowsAreMissedInIFlowChain();
        }

        cpiIntegrationObjectDataMapper.update(cpiIntegrationObjectData);
        // deleteRestTemplateEntries runs only after the row update, and only when a
        // credential-related value changed.
        if (credentialParametersChanged) {
            restTemplateService.deleteRestTemplateEntries(integrationObjectId);
        }
    }

    /**
     * Replaces the CPI message mapping objects once the validator accepts the old and new lists
     * together, then serializes and writes the data.
     */
    @Transactional
    public void updateCpiIntegrationObjectDataMessageMappingObjects(String integrationObjectId, List<MessageMappingObject> messageMappingObjects, String organizationId) {
        log.debug("#updateCpiIntegrationObjectDataMessageMappingObjects: integrationObjectId = {}, messageMappingObjects = {}, organizationId = {}", integrationObjectId, messageMappingObjects, organizationId);
        IntegrationObject integrationObject = getIntegrationObjectById(integrationObjectId, organizationId, false);
        CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getCpiIntegrationObjectData();
        if (!MessageMappingFunctions.validateMessageMappingObjects(cpiIntegrationObjectData.getDeserializedAdditionalData().getMessageMappingObjects(), messageMappingObjects)) {
            throw new ApplicationException("Error occurred while updating cpi integration object data. Couldn't create message mapping with deprecated function!");
        }
        cpiIntegrationObjectData.getDeserializedAdditionalData().setMessageMappingObjects(messageMappingObjects);
        cpiIntegrationObjectData.serializeAdditionalData();
        cpiIntegrationObjectDataMapper.update(cpiIntegrationObjectData);
    }

    /**
     * Resolves a test case, within the organization, to the object referenced by its
     * agentObjectId. Both not-found cases, and any other failure, are wrapped in "Error occurred
     * while selecting integration object:".
     */
    public IntegrationObject getAgentIntegrationObject(String testCaseId, String organizationId) {
        log.debug("#getAgentIntegrationObject(String testCaseId, String organizationId): {}, {}", testCaseId, organizationId);
        isTrue(isNotEmpty(testCaseId), "Test Case Id must be not blank!");
        try {
            TestCase testCase = testCaseMapper.getByIdAndOrganizationId(testCaseId, organizationId);
            if (testCase == null) {
                throw new ApplicationException(String.format("Test case with id %s wasn't found!", testCaseId));
            }
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setIntegrationObjectIds(singletonList(testCase.getAgentObjectId()));
            integrationObjectSearchCriteria.setInitObjectData(true);
            List<IntegrationObject> integrationObjects = searchByCriteria(integrationObjectSearchCriteria, false);
            if (CollectionUtils.isEmpty(integrationObjects)) {
                throw new ApplicationException(String.format("Integration object with id %s wasn't found!", testCase.getAgentObjectId()));
            }
            return integrationObjects.get(0);
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while selecting integration object: " + getMessage(ex), ex);
        }
    }

    /**
     * Recomputes an integration object hash from a tracked object's name and finds the single
     * object with that hash on the tracked object's agent. For PRO the name holds six
     * "|"-separated header parts: sender party, sender component, interface name, interface
     * namespace, receiver party, receiver component.
     */
    public IntegrationObject getCorrespondingIntegrationObjectByTrackedObject(TrackedObject trackedObject, Agent agent, boolean batchMode) {
        log.debug("#getCorrespondingIntegrationObjectByTrackedObject(TrackedObject trackedObject, Agent agent, boolean batchMode): {}, {}, {}", trackedObject, agent, batchMode);
        String hash;
        if (agent.getPlatform().equals(Platform.PRO)) {
            // splitPreserveAllTokens keeps empty parts in position, so "|C1|I|N||C2" yields an
            // empty sender party and an empty receiver party.
            String[] headerParts = StringUtils.splitPreserveAllTokens(trackedObject.getName(), "|");
            MessageHeaderID messageHeaderID = MessageHeaderID.builder()
                .senderPartyID(headerParts[0])
                .senderComponentID(headerParts[1])
                .interfaceName(headerParts[2])
                .interfaceNamespace(headerParts[3])
                .receiverPartyID(headerParts[4])
                .receiverComponentID(headerParts[5])
                .build();
            hash = messageHeaderID.hash();
        } else {
            // Other platforms hash the whole tracked object name as a single value.
            hash = HashBuilder.init().append(trackedObject.getName()).build();
        }
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
        // The agent id comes from the tracked object, while the organization comes from the agent
        // argument.
        integrationObjectSearchCriteria.setAgentId(trackedObject.getAgentId());
        integrationObjectSearchCriteria.setIntegrationObjectHashes(Collections.singletonList(hash));
        integrationObjectSearchCriteria.setInitObjectData(true);

        List<IntegrationObject> correspondingIntegrationObjects = searchByCriteria(integrationObjectSearchCriteria, batchMode);
        // Zero matches and more than one match both throw. The messages include the hash, so the
        // lookup can be reproduced.
        if (CollectionUtils.isEmpty(correspondingIntegrationObjects)) {
            throw new ApplicationException(String.format("Couldn't find corresponding integration objects by hash '%s' for Tracked Object (id: %s, name: %s)", hash, trackedObject.getId(), trackedObject.getName()));
        }

        if (CollectionUtils.size(correspondingIntegrationObjects) > 1) {
            throw new ApplicationException(String.format("More than 1 (actual count: %d) integration objects were found by hash '%s' for Tracked Object (id: %s, name: %s)", correspondingIntegrationObjects.size(), hash, trackedObject.getId(), trackedObject.getName()));
        }

        return correspondingIntegrationObjects.get(0);
    }

    /**
     * Returns true only for a SENDER_AGREEMENT whose related wildcard ICO has logging
     * configuration in its model. Any other type, or an unset related ICO id, gives false.
     */
    public boolean isLoggingConfigurationPresentedInRelatedWildcardSenderIco(IntegrationObject integrationObject, String organizationId, boolean batchMode) {
        log.debug("#isLoggingConfigurationPresentedInRelatedWildcardSenderIco(IntegrationObject integrationObject, String organizationId, boolean batchMode): {}, {}, {}", integrationObject, organizationId, batchMode);
        if (!IntegrationObjectType.SENDER_AGREEMENT.equals(integrationObject.getObjectType())) {
            return false;
        }

        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getProIntegrationObjectData();

        String relatedWildcardIcoId = proIntegrationObjectData.getDeserializedAdditionalData().getRelatedWildcardIco();

        if (relatedWildcardIcoId == null) {
            log.warn("Unexpected state: relatedWildcardIcoId is null for SENDER_AGREEMENT: {}", integrationObject);
            return false;
        }

        // Loaded with getIntegrationObjectById, so a related ICO that no longer exists throws
        // instead of returning false.
        IntegrationObject relatedIntegrationObject = getIntegrationObjectById(relatedWildcardIcoId, organizationId, batchMode);
        return relatedIntegrationObject.getProIntegrationObjectData().isLoggingConfigurationPresentedInModel();
    }

    /**
     * Package-private. Finds objects on the test system's agent whose hash matches the source
     * header, after scenario mapping translates the header from the source system id to the test
     * system id.
     */
    List<IntegrationObject> getTestObjectsForPro(
        String organizationId,
        Agent testSystem,
        IntegrationObject agentIntegrationObject,
        ScenarioMapping scenarioMapping,
        Boolean deletedFlag,
        boolean batchMode
    ) {
        // Scoped to the test system's agent with object data loaded. The deleted flag is passed as
        // given.
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setAgentId(testSystem.getId());
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setDeleted(deletedFlag);


        MessageHeaderID messageHeaderID = mapMessageHeaderID(
            agentIntegrationObject.<ProIntegrationObjectData>getConcreteObjectData(
                ProIntegrationObjectData.class).getHeader(),
            scenarioMapping,
            agentIntegrationObject.getAgentSystemId(),
            testSystem.getSystemId()
        );
        if (agentIntegrationObject.getObjectType() == IntegrationObjectType.RECEIVER_DETERMINATION) {
            // receiver determinations shouldn't be tested
            // let's try to find corresponding ICOs by default
            integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.ICO);
            // The first lookup hashes the header with the wildcard virtual receiver removed. The
            // unmodified hash is tried only when that finds nothing and the header has such a
            // receiver.
            integrationObjectSearchCriteria.setIntegrationObjectHashes(singletonList(
                removeWildcardVirtualReceiver(messageHeaderID).hash()
            ));
            List<IntegrationObject> integrationObjects = this.searchByCriteria(integrationObjectSearchCriteria, batchMode);
            if (integrationObjects.isEmpty() && ScenarioMappingHelper.hasWildcardVirtualReceiver(messageHeaderID)) {
                // fall back to the hash with the wildcard virtual receiver
                integrationObjectSearchCriteria.setIntegrationObjectHashes(singletonList(
                    messageHeaderID.hash()
                ));
                integrationObjects = this.searchByCriteria(integrationObjectSearchCriteria, batchMode);
            }
            return integrationObjects;
        } else {
            // Every other type searches for the same object type, using the hash of the mapped
            // header.
            integrationObjectSearchCriteria.setObjectType(agentIntegrationObject.getObjectType());
            integrationObjectSearchCriteria.setIntegrationObjectHashes(singletonList(
                messageHeaderID.hash()
            ));
            return this.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        }
    }

    /**
     * Package-private. CPI objects use no scenario mapping: they match by their stored hash and
     * object type on the test system's agent.
     */
    List<IntegrationObject> getTestObjectsForCpi(
        String organizationId,
        Agent testSystem,
        IntegrationObject agentIntegrationObject,
        Boolean deletedFlag,
        boolean batchMode
    ) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setAgentId(testSystem.getId());
        integrationObjectSearchCriteria.setDeleted(deletedFlag);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setObjectType(agentIntegrationObject.getObjectType());
        integrationObjectSearchCriteria.setIntegrationObjectHashes(singletonList(agentIntegrationObject
            .<CpiIntegrationObjectData>getConcreteObjectData(CpiIntegrationObjectData.class)
            .getHash()));
        return this.searchByCriteria(integrationObjectSearchCriteria, batchMode);
    }

    /**
     * The checks depend on what data the object carries. PRO objects have flag rules tied to
     * processing type, Hcp objects with a sender scenario can't use mock data, and aggregation
     * settings are PRO-only. The first failed rule throws, except for dynamic properties, which
     * are checked together.
     */
    private void validateTestConfiguration(IntegrationObject.TestConfiguration testConfiguration, IntegrationObject integrationObject) {
        if (integrationObject.getProObjectDataId() != null) {
            ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
            ProcessingType processingType = proIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType();
            // For PRO objects, "Don't send message after testing" requires EO or EOIO, and mock
            // endpoints require BE. Because of the else-if, only the first violated rule is
            // reported.
            if (!ProcessingType.EXACTLY_ONCE.equals(processingType) && !ProcessingType.EXACTLY_ONCE_IN_ORDER.equals(processingType) && testConfiguration.isStopMessageWhenProcessingIsFinished()) {
                throw new ApplicationException(String.format("Flag 'Don't send message after testing' can be true only for EO/EOIO objects but this object is %s", processingType.getShortName()));
            } else if (!ProcessingType.BEST_EFFORT.equals(processingType) && testConfiguration.isTestWithMockData()) {
                throw new ApplicationException(String.format("Flag 'Don't use original receiver communication (mock endpoints)' can be true only for BE objects but this object is %s", processingType.getShortName()));
            }
        }

        // For Hcp objects, running on the sender scenario and testing with mock data are mutually
        // exclusive.
        if (integrationObject.getHcpObjectDataId() != null && testConfiguration.isRunOnSenderScenario()) {
            if (testConfiguration.isTestWithMockData()) {
                throw new ApplicationException("It's not possible to use a Sender IFlow and test with mock data at the same time");
            }
        }

        // The run-steps strategy, filter and finishing-only flag are checked together by the
        // shared utility, which the recording validation also uses.
        TestConfigurationUtils.validateRunStepsSelectionStrategy(testConfiguration.getRunStepsSelectionStrategy(), testConfiguration.getRunStepsFilter(), testConfiguration.isUseOnlyFinishingRunSteps());

        // Aggregation is PRO-only. Nulls are checked before blanks, in the order sender component,
        // sender interface, receiver component, receiver interface, then the regexes, and the
        // first failure throws.
        if (testConfiguration.isHasAggregationSettings()) {
            if (integrationObject.getProObjectDataId() == null) {
                throw new ApplicationException("Aggregation settings option can be used only for PRO integration objects but this object is not from PRO");
            }
            IntegrationObject.TestConfiguration.AggregationSettings aggregationSettings = testConfiguration.getAggregationSettings();
            if (aggregationSettings.getSenderComponent() == null) {
                throw new ApplicationException("Sender component is required");
            }
            if (isBlank(aggregationSettings.getSenderComponent().getComponentID())) {
                throw new ApplicationException("Sender component name is required");
            }
            if (aggregationSettings.getSenderInterface() == null) {
                throw new ApplicationException("Sender interface name and namespace are required");
            }
            if (isBlank(aggregationSettings.getSenderInterface().getName())) {
                throw new ApplicationException("Sender interface name is required");
            }
            if (isBlank(aggregationSettings.getSenderInterface().getNamespace())) {
                throw new ApplicationException("Sender interface namespace is required");
            }
            if (aggregationSettings.getReceiverComponent() == null) {
                throw new ApplicationException("Receiver component is required");
            }
            if (isBlank(aggregationSettings.getReceiverComponent().getComponentID())) {
                throw new ApplicationException("Receiver component name is required");
            }
            if (aggregationSettings.getReceiverInterface() == null) {
                throw new ApplicationException("Receiver interface name and namespace are required");
            }
            if (isBlank(aggregationSettings.getReceiverInterface().getName())) {
                throw new ApplicationException("Receiver interface name is required");
            }
            if (isBlank(aggregationSettings.getReceiverInterface().getNamespace())) {
                throw new ApplicationException("Receiver interface namespace is required");
            }
            if (isBlank(aggregationSettings.getInboundMessageCorrelationIdRegex())) {
                throw new ApplicationException("Inbound message correlation id regex is required");
            }
            // An optional template must contain "%s" exactly once. "prefix-%s-suffix" passes,
            // "abc" fails the first check, and "a-%s-%s" fails the second with the "only one
            // placeholder" message.
            if (isNotBlank(aggregationSettings.getInboundMessageCorrelationIdTemplate())) {
                if (!aggregationSettings.getInboundMessageCorrelationIdTemplate().contains("%s")) {
                    throw new ApplicationException("Inbound message correlation id template must have one placeholder `%s` where correlation id will be injected, for example: `prefix-%s-suffix`");
                }
            }
            if (isNotBlank(aggregationSettings.getInboundMessageCorrelationIdTemplate())) {
                if (countMatches(aggregationSettings.getInboundMessageCorrelationIdTemplate(), "%s") != 1) {
                    throw new ApplicationException("Inbound message correlation id template must have only one placeholder `%s` where correlation id will be injected");
                }
            }
            if (isBlank(aggregationSettings.getOutboundMessageCorrelationIdRegex())) {
                throw new ApplicationException("Outbound message correlation id regex is required");
            }
        }
        // Every dynamic property is checked before anything is thrown, and the error is an
        // IllegalArgumentException. Properties are numbered from 1, so a blank first property is
        // reported as "Property 1 has empty name or namespace".
        if (!testConfiguration.getAdditionalMessagePropertiesToSendWithTestMessage().isEmpty()) {
            var validator = new Validator<IllegalArgumentException>(IllegalArgumentException::new, true,
                "Additional dynamic properties are not valid:\n"
            );

            for (int dynamicPropertyInd = 0; dynamicPropertyInd < testConfiguration.getAdditionalMessagePropertiesToSendWithTestMessage().size(); ++dynamicPropertyInd) {
                DynamicProperty dynamicProperty = testConfiguration.getAdditionalMessagePropertiesToSendWithTestMessage().get(dynamicPropertyInd);
                validator.requireObjectMatchesCriteria(dynamicProperty,
                    prop -> isNotBlank(dynamicProperty.getName()) && isNotBlank(dynamicProperty.getNamespace()),
                    String.format("Property %d has empty name or namespace", dynamicPropertyInd + 1)
                );
            }

            validator.throwIfAtLeastOneErrorRegistered();
        }
    }

    /**
     * Copies the sender IFlow object's map from IFlow technical name to sender metadata onto a
     * chain object. Any exception is logged as a warning and swallowed, leaving the map unset, so
     * a broken sender reference doesn't stop the chain from loading.
     */
    private void initChainedIFlowSenderTechnicalNameToSenderMetadataList(IntegrationObject integrationObject, String organizationId, boolean batchMode) {
        try {
            CpiObjectShortInfo senderIFlow = integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getSenderIFlow();
            if (senderIFlow != null) {
                // The sender IFlow is loaded with the same organization and batchMode as the chain
                // object.
                IntegrationObject senderIFlowIntegrationObject = getIntegrationObjectById(senderIFlow.getId(), organizationId, batchMode);
                Map<String, List<SenderMetadata>> iflowTechnicalNameToSenderMetadataList = senderIFlowIntegrationObject.getCpiIntegrationObjectData()
                    .getDeserializedAdditionalData()
                    .getIflowTechnicalNameToSenderMetadataList();
                integrationObject.getCpiIntegrationObjectData().setChainedIFlowSenderTechnicalNameToSenderMetadataList(iflowTechnicalNameToSenderMetadataList);
            }
        } catch (Exception ex) {
            log.warn("Can't initChainedIFlowSenderTechnicalNameToSenderMetadataList: ", ex);
        }
    }

    /**
     * Recording configurations are checked only for their run-steps strategy, filter and
     * finishing-only flag.
     */
    private void validateRecordingConfiguration(IntegrationObject.RecordingConfiguration recordingConfiguration) {
        TestConfigurationUtils.validateRunStepsSelectionStrategy(recordingConfiguration.getRunStepsSelectionStrategy(), recordingConfiguration.getRunStepsFilter(), recordingConfiguration.isUseOnlyFinishingRunSteps());
    }
}
