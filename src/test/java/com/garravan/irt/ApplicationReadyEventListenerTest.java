/*
 * Checks that a LicenseCreatedEvent makes the application report its start and tidy the logs
 * folder. The test publishes the event itself. It then looks at two folders it made under "logs"
 * and at the single OrganizationProgressEvent recorded during the test.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.model.event.LicenseCreatedEvent;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEvent;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEventType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;

/**
 * Makes Spring record the events published during each test, which the injected ApplicationEvents
 * then streams.
 */
@RecordApplicationEvents
class ApplicationReadyEventListenerTest extends AbstractApplicationTest {

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    @Autowired
    private ApplicationEvents applicationEvents;

    @Test
    void licenseCreationPublishesSystemStartedAndRemovesOnlyEmptyLogFolders() throws Exception {
        Path emptyFolder = Files.createDirectories(Path.of("logs", "empty-" + UUID.randomUUID()));
        Path folderWithLog = Files.createDirectories(Path.of("logs", "full-" + UUID.randomUUID()));
        Files.writeString(folderWithLog.resolve("a.log"), "log");
        try {
            // The assertions follow the call at once, so the listener's work must be done by the
            // time publishEvent returns.
            applicationEventPublisher.publishEvent(new LicenseCreatedEvent("org"));

            assertThat(emptyFolder).doesNotExist();
            assertThat(folderWithLog.resolve("a.log")).exists();
            assertThat(applicationEvents.stream(OrganizationProgressEvent.class)).singleElement().satisfies(event -> {
                assertThat(event.getEventType()).isEqualTo(OrganizationProgressEventType.SYSTEM_STARTED);
                // A fixed organization id is expected here, not the "org" passed in the event.
                assertThat(event.getOrganizationId()).isEqualTo("00000000-0000-0000-0000-000000000001");
                assertThat(event.getDbType()).isEqualTo("h2");
                assertThat(event.getJavaVersion()).isEqualTo(System.getProperty("java.version"));
            });
        } finally {
            // Only the folder holding a log is removed here; the empty one must already be gone.
            FileUtils.deleteDirectory(folderWithLog.toFile());
        }
    }
}
