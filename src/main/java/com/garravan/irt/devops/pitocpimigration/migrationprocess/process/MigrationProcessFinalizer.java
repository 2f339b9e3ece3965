/*
 * Closes a registered migration process context: stamps the end time, computes the duration,
 * records success or the error message, marks it finished and returns it. Both inputs are bound
 * from the Camel message headers "processId" and "errorMessage", so this runs as a bean step of a
 * route.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.process;

import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessAbstractContext;

import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Ends a migration process: finished, with its end time and duration, and the error message when
 * it failed.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MigrationProcessFinalizer {

    private final MigrationProcessManager migrationProcessManager;

    public MigrationProcessAbstractContext finishMigrationProcessIfRegistered(@Header("processId") String processId,
                                                                              @Header("errorMessage") String errorMessage) {
        log.debug("#finishMigrationProcessIfRegistered, processId = {}, errorMessage = {}", processId, errorMessage);
        // The context is shared with the process manager, so the changes below are seen by anyone
        // else holding it.
        MigrationProcessAbstractContext context = migrationProcessManager.getMigrationProcessAbstractContext(processId);
        context.setEndTime(new Date());
        // Duration is in milliseconds: a start at 10:00:00.000 and this end at 10:00:02.500 give
        // 2500.
        context.setDuration(context.getEndTime().getTime() - context.getStartTime().getTime());
        // A blank or missing error message counts as success; only a non-blank one is stored on
        // the context.
        if (StringUtils.isBlank(errorMessage)) {
            context.logProgress(String.format("%s is completed", context.getProcessTitle()));
        } else {
            context.setErrorMessage(errorMessage);
            context.logProgress(String.format("%s is failed", context.getProcessTitle()));
        }
        // Set last, after the end time, duration and outcome, so a context seen as finished
        // already carries them.
        context.setFinished(true);
        return context;
    }
}
