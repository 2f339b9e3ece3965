/*
 * Wraps the send-message-request mapper for lookups by id and organization, criteria searches,
 * deletes, inserts and updates, mostly through the mapper of the current context. Searches always
 * go through the inherited performPartialOperation: the collections, the integration object ids or
 * the ids list is split, and each part is queried with a copied criteria whose other filters stay
 * unchanged. Deletes pass the organization id with every call the inherited helper makes.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.SendMessageRequestSearchCriteria;
import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.dao.SendMessageRequestMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class SendMessageRequestDao extends AbstractDao<SendMessageRequestMapper> {

    public SendMessageRequestDao(
        SendMessageRequestMapper mapper,
        @Qualifier("batchSendMessageRequestMapper") SendMessageRequestMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * Opens the batch session of the running transaction (a no-op flush on the batch mapper), so the
     * calls after it in that transaction go through the batch mapper.
     */
    public void initBatchSession() {
        getMapperWithCurrentContext(true).flush();
    }

    public SendMessageRequest getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    public List<SendMessageRequest> searchByCriteria(SendMessageRequestSearchCriteria sendMessageRequestSearchCriteria) {
        // The method reference evaluates getMapperWithCurrentContext() once, here, so all chunk
        // queries of one search use the same mapper.
        return executeSendMessageRequestSearchCriteria(
            sendMessageRequestSearchCriteria,
            getMapperWithCurrentContext()::searchByCriteria
        );
    }

    /**
     * Unlike MessageRunDao.searchByCriteria there is no single-query shortcut; small criteria also
     * go through performPartialOperation, with the ids list.
     */
    private <T> List<T> executeSendMessageRequestSearchCriteria(
        SendMessageRequestSearchCriteria sendMessageRequestSearchCriteria,
        Function<SendMessageRequestSearchCriteria, List<T>> mapperMethod) {

        // This total counts collections and ids only, not integration object ids, yet every branch
        // passes it to performPartialOperation.
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(sendMessageRequestSearchCriteria);
        List<T> resultObject = new ArrayList<>();

        // Chunks mutate this copy, not the caller's criteria; since one copy is shared, chunks run
        // in sequence and their results are appended in processing order.
        SendMessageRequestSearchCriteria partialSendMessageRequestSearchCriteria =
            SendMessageRequestSearchCriteria.copySendMessageRequestSearchCriteria(sendMessageRequestSearchCriteria);

        // Branch order: collections if over the limit, else integration object ids if over the
        // limit, else ids, even when ids is short or null.
        if (CollectionUtils.size(sendMessageRequestSearchCriteria.getCollections()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                numberOfElementsInAllLists,
                sendMessageRequestSearchCriteria.getCollections(),
                partialCollections -> {
                    partialSendMessageRequestSearchCriteria.setCollections(partialCollections);
                    resultObject.addAll(mapperMethod.apply(partialSendMessageRequestSearchCriteria));
                }
            );
        } else if (CollectionUtils.size(sendMessageRequestSearchCriteria.getIntegrationObjectIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                numberOfElementsInAllLists,
                sendMessageRequestSearchCriteria.getIntegrationObjectIds(),
                partialIntegrationObjectIds -> {
                    partialSendMessageRequestSearchCriteria.setIntegrationObjectIds(partialIntegrationObjectIds);
                    resultObject.addAll(mapperMethod.apply(partialSendMessageRequestSearchCriteria));
                }
            );
        } else {
            performPartialOperation(
                numberOfElementsInAllLists,
                sendMessageRequestSearchCriteria.getIds(),
                partialIds -> {
                    partialSendMessageRequestSearchCriteria.setIds(partialIds);
                    resultObject.addAll(mapperMethod.apply(partialSendMessageRequestSearchCriteria));
                }
            );
        }

        return resultObject;
    }

    public int deleteByIds(List<String> ids, String organizationId) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            ids,
            partialIds -> getMapperWithCurrentContext().deleteByIds(organizationId, partialIds)
        );
    }

    public void insert(SendMessageRequest sendMessageRequest) {
        // The row count the mapper returns is dropped; insert and update return nothing.
        getMapperWithCurrentContext().insert(sendMessageRequest);
    }

    public void update(SendMessageRequest sendMessageRequest) {
        getMapperWithCurrentContext().update(sendMessageRequest);
    }

    /**
     * Null lists count as zero; integration object ids are left out of the sum.
     */
    private int getNumberOfElementsInAllLists(SendMessageRequestSearchCriteria sendMessageRequestSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(sendMessageRequestSearchCriteria.getCollections());
        numberOfElementsInAllLists += CollectionUtils.size(sendMessageRequestSearchCriteria.getIds());
        return numberOfElementsInAllLists;
    }

    public List<String> getCollectionsFromSameAgentByIntegrationObjectId(String integrationObjectId) {
        return getMapperWithCurrentContext().getCollectionsFromSameAgentByIntegrationObjectId(integrationObjectId);
    }

}
