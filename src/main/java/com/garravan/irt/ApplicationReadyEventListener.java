/*
 * Logs the build and Java versions and publishes a system-started progress event, then deletes
 * empty folders directly under the local "logs" directory. One handler does all of this, and it
 * runs on application ready and on license creation, so both the event and the cleanup can happen
 * more than once per process. The settings used in the event are fixed at construction from
 * properties, with defaults for logon mode and database type.
 */
package com.garravan.irt;

import com.garravan.irt.common.model.event.LicenseCreatedEvent;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEvent;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEventType;
import com.garravan.irt.service.organizationprogress.OrganizationProgressNotifier;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ApplicationReadyEventListener {

    private final OrganizationProgressNotifier organizationProgressNotifier;
    private final String defaultOrganizationId;
    private final String logonMode;
    private final String dbType;
    private final String dbPlan;

    public ApplicationReadyEventListener(
        OrganizationProgressNotifier organizationProgressNotifier,
        @Value("${organization.default.id}") String defaultOrganizationId,
        @Value("${irt.logon-mode:LOCAL_USERS}") String logonMode,
        @Value("${irt.db.type:h2}") String dbType,
        @Value("${irt.db.plan:}") String dbPlan
    ) {
        this.organizationProgressNotifier = organizationProgressNotifier;
        this.defaultOrganizationId = defaultOrganizationId;
        this.logonMode = logonMode;
        this.dbType = dbType;
        this.dbPlan = dbPlan;
    }

    /**
     * Both event types invoke this same method, so a new license publishes another system-started
     * event and repeats the log folder cleanup.
     */
    @EventListener({
        ApplicationReadyEvent.class,
        LicenseCreatedEvent.class
    })
    public void onApplicationReadyEvent() {
        // The version comes from the jar manifest of the application package, so it can be null
        // when the classes are not run from a packaged jar.
        String garravanVersion = IrtApplication.class.getPackage().getImplementationVersion();
        String javaVersion = System.getProperty("java.version");
        log.info("Garravan version: {}, Java version: {}", garravanVersion, javaVersion);
        // A prefix check, so "17.0.9" passes while "21.0.1" or "1.8.0_392" only logs a warning and
        // startup continues.
        if (!javaVersion.startsWith("17")) {
            log.warn("Java 17 is recommended for the Garravan tool. {} is used", javaVersion);
        }
        log.info("DB type: {}", dbType);
        OrganizationProgressEvent organizationProgressEvent = new OrganizationProgressEvent(
            defaultOrganizationId, OrganizationProgressEventType.SYSTEM_STARTED
        );
        organizationProgressEvent.setGarravanVersion(garravanVersion);
        organizationProgressEvent.setJavaVersion(javaVersion);
        organizationProgressEvent.setLogonMode(logonMode);
        // A non-blank plan is appended to the type, so type "postgresql" with plan "x" reports
        // "postgresql-x"; the default empty plan reports just "h2".
        organizationProgressEvent.setDbType(
            StringUtils.isNotBlank(dbPlan) ? String.format("%s-%s", dbType, dbPlan) : dbType
        );
        organizationProgressNotifier.publishEvent(organizationProgressEvent);

        // Cleanup runs after the event is published, so a failure here cannot stop the
        // notification.
        removeEmptyLogsFolder();
    }

    /**
     * Only direct children of "logs" are checked, and non-recursively: a folder holding only an
     * empty subfolder is not empty, so it survives this pass. The relative path resolves against
     * the working directory.
     */
    private void removeEmptyLogsFolder() {
        try {
            File rootFolder = new File("logs");
            if (!rootFolder.exists()) {
                return;
            }
            try (Stream<Path> entries = Files.list(rootFolder.toPath())) {
                final MutableInt countOfRemovedFolders = new MutableInt(0);
                entries.forEach(path -> {
                    try {
                        // Each entry fails alone: an IO error on one folder is logged and the loop
                        // moves on to the rest.
                        if (Files.isDirectory(path) && isDirectoryEmpty(path)) {
                            Files.delete(path);
                            countOfRemovedFolders.increment();
                        }
                    } catch (IOException ex) {
                        log.error("Couldn't check logs directory %s".formatted(path), ex);
                    }
                });
                // The count covers only folders actually deleted, so it is 0 when every folder has
                // content or every check failed.
                log.info("Removed %d empty log folders".formatted(countOfRemovedFolders.intValue()));
            }
        } catch (Exception ex) {
            log.error("Couldn't remove empty logs folder", ex);
        }
    }

    /**
     * Reads at most one entry instead of listing the whole folder, and closes the stream so the
     * directory handle is released before any delete.
     */
    private boolean isDirectoryEmpty(Path path) throws IOException {
        try (Stream<Path> entries = Files.list(path)) {
            return entries.findFirst().isEmpty();
        }
    }
}
