/*
 * Assembles audit entries for object lifecycle events and writes them through the audit DAO.
 * Callers build an entry with the static factory, attach one link per affected entity with the
 * typed add methods, and then hand it to a save method. Each link copies the entry's id when it is
 * added, so a later change of that id does not reach links already attached.
 */
package com.garravan.irt.audit;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.audit.EntityToAuditEntryLink;
import com.garravan.irt.common.model.enumeration.EntityType;
import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.dao.daowrapper.AuditEntryDao;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Builds object lifecycle audit entries with links to the objects they concern and stores them in
 * the caller's transaction.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class AuditService {

    /**
     * Injected through the constructor Lombok generates for final fields.
     */
    private final AuditEntryDao auditEntryDao;

    /**
     * Same entry with no message header, which is left null.
     */
    public static AuditEntry objectLifecycleAuditEntry(String createdBy, EventName eventName, String organizationId) {
        return objectLifecycleAuditEntry(createdBy, eventName, null, organizationId);
    }

    public static AuditEntry objectLifecycleAuditEntry(String createdBy, EventName eventName, String messageHeader, String organizationId) {
        AuditEntry auditEntry = new AuditEntry();
        auditEntry.setOrganizationId(organizationId);
        // Every call draws a fresh random group id, so entries built by separate calls never share
        // a group.
        auditEntry.setGroupId(UUID.randomUUID().toString());
        auditEntry.setEventType(EventType.OBJECT_LIFECYCLE);
        auditEntry.setEventName(eventName);
        auditEntry.setEventLevel(EventLevel.INFO);
        auditEntry.setMessageHeader(messageHeader);
        auditEntry.setCreatedBy(createdBy);
        // The creation date is the time the entry is built, not the time it is saved.
        auditEntry.setCreationDate(new Date());
        return auditEntry;
    }

    /**
     * The typed wrappers fix the entity type stored in the link, so it always matches the class of
     * the entity passed.
     */
    public static void addIntegrationObjectLinkToAuditEntry(AuditEntry auditEntry, IntegrationObject integrationObject) {
        addLinkToAuditEntry(auditEntry, integrationObject, EntityType.INTEGRATION_OBJECT);
    }

    public static void addTestCaseLinkToAuditEntry(AuditEntry auditEntry, TestCase testCase) {
        addLinkToAuditEntry(auditEntry, testCase, EntityType.TEST_CASE);
    }

    public static void addMessageLinkToAuditEntry(AuditEntry auditEntry, Message message) {
        addLinkToAuditEntry(auditEntry, message, EntityType.MESSAGE);
    }

    public static void addTestRunLinkToAuditEntry(AuditEntry auditEntry, TestRun testRun) {
        addLinkToAuditEntry(auditEntry, testRun, EntityType.TEST_RUN);
    }

    public static void addTestRunResultLinkToAuditEntry(AuditEntry auditEntry, TestRunResult testRunResult) {
        addLinkToAuditEntry(auditEntry, testRunResult, EntityType.TEST_RUN_RESULT);
    }

    public static void addTestingTemplateLinkToAuditEntry(AuditEntry auditEntry, TestingTemplate testingTemplate) {
        addLinkToAuditEntry(auditEntry, testingTemplate, EntityType.TESTING_TEMPLATE);
    }

    public static void addTestingTemplateRunLinkToAuditEntry(AuditEntry auditEntry, TestingTemplateRun testingTemplateRun) {
        addLinkToAuditEntry(auditEntry, testingTemplateRun, EntityType.TESTING_TEMPLATE_RUN);
    }

    /**
     * Appends to the entry's own link list; adding the same entity twice gives two links.
     */
    private static void addLinkToAuditEntry(AuditEntry auditEntry, AbstractEntity entity, EntityType entityType) {
        auditEntry.getEntityToAuditEntryLinks().add(EntityToAuditEntryLink.builder()
            .auditEntryId(auditEntry.getId())
            .entityId(entity.getId())
            .entityType(entityType)
            .entityTitle(entity.getEntityTitle())
            .build());
    }

    /**
     * Joins the caller's transaction (or opens one), so the entry is stored or rolled back with
     * the change it records.
     */
    @Transactional
    public void saveInTheSameTransaction(AuditEntry auditEntry) {
        // Passes false for batch mode, unlike the two methods below.
        save(Collections.singletonList(auditEntry), false);
    }

    @Transactional
    public void saveInTheSameTransactionWithBatchMode(AuditEntry auditEntry) {
        save(Collections.singletonList(auditEntry), true);
    }

    @Transactional
    public void saveInTheSameTransactionWithBatchMode(Collection<AuditEntry> auditEntries) {
        // An empty collection writes nothing.
        save(auditEntries, true);
    }

    /**
     * Expects a non-null collection of non-null entries.
     */
    private void save(Collection<AuditEntry> auditEntries, boolean batchMode) {
        for (AuditEntry auditEntry : auditEntries) {
            log.debug("Saving audit entry: {}", auditEntry);
            // The entry is inserted before its links, which carry its id.
            auditEntryDao.insert(auditEntry, batchMode);
            auditEntry.getEntityToAuditEntryLinks().forEach(link -> auditEntryDao.insertEntityToAuditEntryLink(link, batchMode));
        }
    }
}
