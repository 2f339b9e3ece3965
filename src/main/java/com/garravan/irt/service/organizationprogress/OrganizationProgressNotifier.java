/*
 * Logs each organization progress event at info level and hands it to Spring's
 * ApplicationEventPublisher, which delivers it to the listeners registered for that event type.
 */
package com.garravan.irt.service.organizationprogress;

import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEvent;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Publishes the milestones an organization reaches as application events.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class OrganizationProgressNotifier {

    private final ApplicationEventPublisher applicationEventPublisher;

    public void publishEvent(OrganizationProgressEvent organizationProgressEvent) {
        log.info("Organization progress: {}", organizationProgressEvent);
        // By default Spring calls listeners synchronously on this thread, so an exception a
        // listener throws reaches the caller after the event has been logged.
        applicationEventPublisher.publishEvent(organizationProgressEvent);
    }
}
