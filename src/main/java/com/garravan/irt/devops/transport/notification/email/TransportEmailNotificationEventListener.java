/*
 * Forwards three kinds of published transport events to the email notification services. Approval
 * and reviewer events go to the approval service; process completion events go to the execution
 * service along with the process type and creator id. Each handler runs only once the publishing
 * transaction reaches its listener phase, and @Async moves the mail work off the publishing
 * thread.
 */
package com.garravan.irt.devops.transport.notification.email;

import com.garravan.irt.devops.transport.event.ApprovalStartedOrCompleted;
import com.garravan.irt.devops.transport.event.ReviewerAssigned;
import com.garravan.irt.devops.transport.transportprocess.api.event.TransportProcessCompletedEvent;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionalEventListener;

@Component
@Slf4j
@AllArgsConstructor
public class TransportEmailNotificationEventListener {

    private final TransportApprovalEmailNotificationService transportApprovalEmailNotificationService;
    private final TransportExecutionEmailNotificationService transportExecutionEmailNotificationService;

    /**
     * If no transaction is active when the event is published, these handlers are not invoked,
     * because fallback execution is not enabled.
     */
    @Async
    @TransactionalEventListener
    public void handleTransportApprovalStartedOrCompletedEvent(ApprovalStartedOrCompleted event) {
        transportApprovalEmailNotificationService.sendEmailNotificationIfNeeds(event.getTransport());
    }

    @Async
    @TransactionalEventListener
    public void handleReviewerAssignedEvent(ReviewerAssigned event) {
        transportApprovalEmailNotificationService.sendEmailNotificationOnAssignedReviewerChange(event.getTransport());
    }

    @Async
    @TransactionalEventListener
    public void handleTransportProcessCompletedEvent(TransportProcessCompletedEvent event) {
        transportExecutionEmailNotificationService.sendEmailNotificationIfNeeds(
            event.getTransport(),
            event.getTransportProcessType(),
            event.getTransportProcessCreatorTechnicalId()
        );
    }
}
