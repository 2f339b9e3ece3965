/*
 * Deletes a set of integration objects of one organization, together with everything that refers
 * to them, inside one transaction. The objects are loaded first with their object data, and only
 * the IDs actually found are used afterwards. Dependents are removed before the objects: test
 * cases, recordings, test runs, monitored message run steps, send-message requests, migration
 * items and test-case links. The loaded objects then supply the IDs of their own object data,
 * external configuration entries and API proxy client-secret credentials, which are deleted last.
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageRequestDeletionRequest;
import com.garravan.irt.dao.daowrapper.CpiIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.CredentialDao;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.ProIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.service.B2BMigrationItemDeletionService;
import com.garravan.irt.monitoring.dao.daowrapper.CpiMonitoredMessageRunStepDao;
import com.garravan.irt.testing.eventmesh.application.EventMeshIntegrationService;
import com.garravan.irt.testing.messagesending.application.SendMessageRequestManagementService;
import com.garravan.irt.testing.testcase.application.TestCaseService;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class IntegrationObjectDeletionService {

    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;
    private final TestCaseDao testCaseDao;
    private final RecordingRequestDao recordingRequestDao;
    private final TestRunDao testRunDao;
    private final IntegrationObjectDao integrationObjectDao;
    private final CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao;
    private final ProIntegrationObjectDataDao proIntegrationObjectDataDao;
    private final CpiMonitoredMessageRunStepDao cpiMonitoredMessageRunStepDao;
    private final CredentialDao credentialDao;
    private final TestCaseService testCaseService;
    private final TestRunService testRunService;
    private final IntegrationObjectService integrationObjectService;
    private final RecordingRequestService recordingRequestService;
    private final EventMeshIntegrationService eventMeshIntegrationService;
    private final SendMessageRequestManagementService sendMessageRequestManagementService;
    private final B2BMigrationItemDeletionService b2BMigrationItemDeletionService;

    /**
     * Spring runs the whole method in one transaction, so an unchecked exception in any step rolls
     * back the deletions already made, as long as the call goes through the Spring proxy.
     */
    @Transactional
    public void deleteWithRelatedObjects(List<String> integrationObjectsIds, String organizationId) {
        log.debug("#deleteWithRelatedObjects(List<String> integrationObjectsIds, String organizationId): {}, {}",
                integrationObjectsIds, organizationId);
        // Never changed, so every DAO and service call below receives false for this flag.
        boolean batchMode = false;
        // Null or empty input returns before any query runs.
        if (CollectionUtils.isEmpty(integrationObjectsIds)) {
            return;
        }
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(integrationObjectsIds);
        // Object data must be loaded now, because the loop further down reads it after the object
        // rows have already been deleted.
        integrationObjectSearchCriteria.setInitObjectData(true);
        List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, false);

        // Replaces the caller's list with the IDs of the objects actually found for this
        // organization. For example, if three IDs are passed and only two match, every later step
        // works on those two alone.
        integrationObjectsIds = Utils.getValuesList(integrationObjects, AbstractEntity::getId);
        List<String> testCaseIds = testCaseDao.selectTestCaseIdsByAgentObjectIdsAndOrganizationId(
                integrationObjectsIds,
                organizationId,
                batchMode
        );
        // Each dependent lookup leads to a service call only when it found IDs, so empty results
        // trigger no further work.
        if (CollectionUtils.isNotEmpty(testCaseIds)) {
            testCaseService.deleteTestCases(testCaseIds, organizationId);
        }
        List<String> recordingRequestIds = recordingRequestDao.selectRecordingRequestIdsByAgentObjectIds(
                integrationObjectsIds,
                batchMode
        );
        if (CollectionUtils.isNotEmpty(recordingRequestIds)) {
            // Recordings tied to the objects are stopped through the service rather than deleted
            // directly here.
            recordingRequestService.stopRecording(recordingRequestIds, organizationId);
        }
        List<String> testRunIds = testRunDao.selectTestRunIdsByTestObjectIds(integrationObjectsIds, batchMode);
        if (CollectionUtils.isNotEmpty(testRunIds)) {
            testRunService.deleteByIds(testRunIds, organizationId);
        }
        cpiMonitoredMessageRunStepDao.deleteByIntegrationObjectIds(integrationObjectsIds, batchMode);

        sendMessageRequestManagementService.delete(
                SendMessageRequestDeletionRequest.builder().integrationObjectIds(integrationObjectsIds).build(),
                organizationId, batchMode
        );

        b2BMigrationItemDeletionService.deleteByIntegrationObjectIds(
                integrationObjectsIds,
                organizationId,
                batchMode
        );
        // Links to test cases are removed before the object rows, and every dependent above is
        // handled before this point.
        integrationObjectDao.deleteLinkToTestCaseByTestObjectIds(integrationObjectsIds, batchMode);
        integrationObjectDao.deleteByIds(integrationObjectsIds, batchMode);
        List<String> proObjectDataIds = new ArrayList<>();
        List<String> hcpObjectDataIds = new ArrayList<>();
        List<ProIntegrationObjectData> proIntegrationObjectDataList = new ArrayList<>();
        List<String> apiProxyClientSecretCredentialIds = new ArrayList<>();

        // Each object feeds one branch only. An object with a pro object data ID takes the first
        // branch. The HCP branch, including API proxy and Event Mesh handling, runs only when
        // there is no pro ID but there is an HCP ID.
        for (IntegrationObject integrationObject : integrationObjects) {
            if (integrationObject.getProObjectDataId() != null) {
                proObjectDataIds.add(integrationObject.getProObjectDataId());
                proIntegrationObjectDataList.add(integrationObject.getProIntegrationObjectData());
            } else if (integrationObject.getHcpObjectDataId() != null) {
                hcpObjectDataIds.add(integrationObject.getHcpObjectDataId());
                if (integrationObject.getObjectType() == IntegrationObjectType.API_PROXY) {
                    CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getCpiIntegrationObjectData();
                    // The client-secret credential ID is read from the deserialized additional
                    // data of the CPI object data. It is collected only when present, so that the
                    // credential can be deleted at the end.
                    String apiProxyClientSecretCredentialId = cpiIntegrationObjectData.getDeserializedAdditionalData().getApiProxyClientSecretCredentialId();
                    if (apiProxyClientSecretCredentialId != null) {
                        apiProxyClientSecretCredentialIds.add(apiProxyClientSecretCredentialId);
                    }
                }
                if (integrationObject.getObjectType() == IntegrationObjectType.EVENT_MESH) {
                    // Event Mesh objects also have their integration removed through the Event
                    // Mesh service, using the object's agent ID.
                    eventMeshIntegrationService.deleteGarravanEventMeshIntegration(integrationObject, integrationObject.getAgentId());
                }
            }
        }
        proIntegrationObjectDataDao.deleteByIds(proObjectDataIds, batchMode);
        cpiIntegrationObjectDataDao.deleteByIds(hcpObjectDataIds, batchMode);
        // Gathers external configuration store entry IDs from three sources: the sender module
        // process ID of each pro object data, then the recording and the test configuration IDs of
        // every loaded object.
        List<String> extConfigStoreEntriesIds = Utils.getValuesList(
                proIntegrationObjectDataList,
                ProIntegrationObjectData::getSerializedSenderModuleProcessId
        );
        extConfigStoreEntriesIds.addAll(
                Utils.getValuesList(
                        integrationObjects,
                        IntegrationObject::getRecordingConfigurationId
                )
        );
        extConfigStoreEntriesIds.addAll(
                Utils.getValuesList(
                        integrationObjects,
                        IntegrationObject::getTestConfigurationId
                )
        );
        externalConfigurationStoreEntryDao.deleteByIds(extConfigStoreEntriesIds, batchMode);
        // Credentials are deleted last, after the CPI object data that referenced them has been
        // removed.
        credentialDao.deleteByIds(apiProxyClientSecretCredentialIds, batchMode);
    }
}
