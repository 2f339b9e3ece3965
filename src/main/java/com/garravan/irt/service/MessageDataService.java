/*
 * Keeps one message_data row per message or test run result and links it through messageDataId.
 * save treats a null id as a new row: it generates a random UUID, inserts, and returns the id,
 * which each public method writes back onto its object so the next call updates the same row
 * instead of inserting another.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.dao.daowrapper.MessageDataDao;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Keeps a copy of the serialized additional data of messages and test run results in the
 * message_data table: the first save inserts a row and links it by messageDataId, later saves
 * update that row. Callers serialize the additional data before.
 */
@Service
@RequiredArgsConstructor
public class MessageDataService {

    private final MessageDataDao messageDataDao;

    public void insertOrUpdateByMessageAdditionalData(Message message) {
        // The returned id is written back on update too, where it equals the old one.
        message.setMessageDataId(save(message.getMessageDataId(), message.getOrganizationId(), message.getAdditionalData(), false));
    }

    public void insertOrUpdateByTestRunResultAdditionalData(TestRunResult testRunResult) {
        testRunResult.setMessageDataId(save(testRunResult.getMessageDataId(), testRunResult.getOrganizationId(), testRunResult.getAdditionalData(), false));
    }

    public void insertOrUpdateByTestRunResultAdditionalDataBatchMode(TestRunResult testRunResult) {
        // Same as the method above except that the DAO call runs in batch mode.
        testRunResult.setMessageDataId(save(testRunResult.getMessageDataId(), testRunResult.getOrganizationId(), testRunResult.getAdditionalData(), true));
    }

    private String save(String messageDataId, String organizationId, String additionalData, boolean batchMode) {
        boolean insert = messageDataId == null;
        String id = insert ? UUID.randomUUID().toString() : messageDataId;
        messageDataDao.save(id, organizationId, additionalData, insert, batchMode);
        return id;
    }
}
