/*
 * Holds the two DAOs that every test message sender shares: the blob store holding inbound
 * payloads, and the message runs whose sent status and errors the senders record.
 */
package com.garravan.irt.testing.testmessagesending.application;

import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;

import lombok.RequiredArgsConstructor;

/**
 * Base of the test message senders: the payloads of the inbound messages and the message runs whose
 * sending status they record.
 */
@RequiredArgsConstructor
public abstract class AbstractTestMessageSender {

    protected final BlobStoreEntryDao blobStoreEntryDao;
    protected final MessageRunDao messageRunDao;
}
