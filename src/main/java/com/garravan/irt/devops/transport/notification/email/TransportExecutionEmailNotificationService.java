/*
 * Builds and sends the email announcing that a transport process finished, but only when the
 * transport's landscape enables it and a creator id is present. The To list is built from the
 * process creator and then from each ticket assignee with a non-blank email. The landscape's extra
 * execution addresses form the Cc list, minus anyone already in To. Every address passes through
 * the same user lookup, which swaps in the user's notification address and drops unknown, inactive
 * or duplicate users. Subject and HTML body share the process title and a failure suffix derived
 * from the transport's stored error message.
 */
package com.garravan.irt.devops.transport.notification.email;

import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.auth.User;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessType;
import com.garravan.irt.email.factory.EmailSenderFactory;
import com.garravan.irt.service.MailPropertiesService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class TransportExecutionEmailNotificationService extends AbstractEmailNotificationService {

    /**
     * Arguments in order are the process title, the technical transport id and the failure suffix;
     * a failed IMPORT of T gives "Import process of T was completed with failures".
     */
    private static final String EMAIL_SUBJECT   = "%s of %s was completed%s";
    /**
     * Arguments are the title, failure suffix, technical id, optional error block, transport link
     * and sign-off; the error block supplies its own trailing break.
     */
    private static final String EMAIL_TEMPLATE  = "%s was completed%s for transport %s.<br>" +
                                                  "%sDetails: %s<br><br>" +
                                                  "%s";

    private final UserServiceFacade userServiceFacade;
    /**
     * Value of the report.url property, used as the prefix of the transport link in the body.
     */
    private final String contextUrl;

    public TransportExecutionEmailNotificationService(
        UserServiceFacade userServiceFacade,
        EmailSenderFactory emailSenderFactory,
        MailPropertiesService mailPropertiesService,
        @Value("${report.url}") String contextUrl
    ) {
        super(emailSenderFactory, mailPropertiesService);
        this.userServiceFacade = userServiceFacade;
        this.contextUrl = contextUrl;
    }

    void sendEmailNotificationIfNeeds(Transport transport, TransportProcessType transportProcessType, String transportProcessCreatorTechnicalId) {
        log.debug(
            "#sendEmailNotificationIfNeeds: transport={}, transportProcessType={}, transportProcessCreatorTechnicalId={}",
            transport,
            transportProcessType,
            transportProcessCreatorTechnicalId
        );
        // Returning here skips all user lookups when the landscape has notifications disabled.
        if (!checkIfNotificationShouldBeSent(transport, transportProcessCreatorTechnicalId)) {
            log.trace("Skipped email notification for transport process completion. Transport id: {}", transport.getId());
            return;
        }

        List<String> recipientsList = new ArrayList<>();
        addEmailToRecipientsList(recipientsList, transportProcessCreatorTechnicalId);
        transport.getTickets().stream()
            .filter(ticket -> StringUtils.isNotBlank(ticket.getAssigneeEmail()))
            .forEach(ticket -> addEmailToRecipientsList(recipientsList, ticket.getAssigneeEmail()));

        List<String> ccList = new ArrayList<>();
        // Snapshot of the To addresses taken before Cc is built, so nobody receives the mail both
        // directly and in copy.
        Set<String> emailsToExcludeFromCc = new HashSet<>(recipientsList);
        transport.getLandscape().getDeserializedAdditionalData().getEmailNotificationConfig().getAdditionalEmailsToInformAboutExecution()
            .forEach(emailForCcList -> addEmailToRecipientsList(ccList, emailForCcList, emailsToExcludeFromCc));

        // Nothing is sent when every lookup failed or was filtered out.
        if (recipientsList.isEmpty() && ccList.isEmpty()) {
            log.debug(
                "Skipped email notification for transport process completion due to the empty recipients and cc list. Transport id: {}",
                transport.getId()
            );
            return;
        }

        //if only the CC list is filled, its addresses are moved to the "To" list
        if (recipientsList.isEmpty()) {
            // For example, with no known creator or assignees and two configured extra addresses,
            // both become To recipients and Cc ends up empty.
            recipientsList.addAll(ccList);
            ccList.clear();
        }

        sendEmail(
            buildEmailSubject(transport, transportProcessType),
            recipientsList,
            ccList,
            buildEmailBody(transport, transportProcessType)
        );
    }

    /**
     * Overload with no exclusion set, used for the To list.
     */
    private void addEmailToRecipientsList(List<String> recipientsList, String targetUserEmail) {
        addEmailToRecipientsList(recipientsList, targetUserEmail, null);
    }

    private void addEmailToRecipientsList(List<String> recipientsList, String targetUserEmail, Set<String> emailsToExclude) {
        // An address the lookup cannot resolve to a user is dropped without logging.
        User targetUser = userServiceFacade.getUserWithRolesByEmail(targetUserEmail);
        if (targetUser == null) {
            return;
        }
        // The notification address wins when it is non-blank, otherwise the account email is used;
        // the duplicate and exclusion checks compare this final address.
        String finalUserEmail = StringUtils.isNotBlank(targetUser.getEmailForNotification())
            ? targetUser.getEmailForNotification()
            : targetUser.getEmail();
        // The superUser check compares the account email, not the notification address; a null or
        // empty exclusion set excludes nothing.
        if (
            targetUser.isActive()
                && !targetUser.getEmail().equals("superUser")
                && !recipientsList.contains(finalUserEmail)
                && (CollectionUtils.isEmpty(emailsToExclude) || !emailsToExclude.contains(finalUserEmail))
        ) {
            recipientsList.add(finalUserEmail);
        }
    }

    private String buildEmailSubject(Transport transport, TransportProcessType transportProcessType) {
        return String.format(
            EMAIL_SUBJECT,
            buildProcessTitleFromTransportProcessType(transportProcessType),
            transport.getTechnicalTransportId(),
            StringUtils.isNotBlank(transport.getDeserializedAdditionalData().getTransportProcessErrorMessage())
                ? " with failures"
                : ""
        );
    }

    private String buildEmailBody(Transport transport, TransportProcessType transportProcessType) {
        // The error message decides both the failure suffix and the error block, and each newline
        // in it becomes an HTML break.
        boolean transportProcessHasErrors = StringUtils.isNotBlank(transport.getDeserializedAdditionalData().getTransportProcessErrorMessage());
        return String.format(
            EMAIL_TEMPLATE,
            buildProcessTitleFromTransportProcessType(transportProcessType),
            transportProcessHasErrors
                ? " with failures"
                : "",
            transport.getTechnicalTransportId(),
            transportProcessHasErrors
                ? String.format(
                "Errors: <br>%s<br>",
                transport.getDeserializedAdditionalData().getTransportProcessErrorMessage().replaceAll("\\n", "<br>")
            )
                : "",
            buildTransportLink(transport),
            "Regards,<br>Garravan"
        );
    }

    /**
     * Sending requires the landscape's completion-notification flag and a creator id that is not
     * null, empty or whitespace.
     */
    private boolean checkIfNotificationShouldBeSent(Transport transport, String transportProcessCreatorTechnicalId) {
        if (!transport.getLandscape().getDeserializedAdditionalData().getEmailNotificationConfig().isEnableForTransportProcessCompletion()) {
            return false;
        }

        if (StringUtils.isBlank(transportProcessCreatorTechnicalId)) {
            return false;
        }

        return true;
    }

    /**
     * Several process types map onto one shared title. Any other type throws
     * IllegalArgumentException, and a null type throws NullPointerException from the switch; both
     * happen before any mail is sent.
     */
    private String buildProcessTitleFromTransportProcessType(TransportProcessType transportProcessType) {
        switch (transportProcessType) {
            case IMPORT:
            case BATCH_IMPORT:
                return "Import process";
            case ROLLBACK:
            case BATCH_ROLLBACK:
                return "Rollback process";
            case TRANSPORT_PROCESS_COMPLETION:
                return "Complete import process";
            case PI_FILE_OR_CTS_TRANSPORTS_CHECK_IMPORT:
                return "Check import process";
            case PI_ID_WS_IMPORT_WITHOUT_CHANGELIST_ACTIVATION:
            case PI_ID_WS_BATCH_IMPORT_WITHOUT_CHANGELIST_ACTIVATION:
                return "PI Integration Directory import process without changelist activation";
            case PI_ID_WS_IMPORT_CHANGELIST_ACTIVATION:
                return "PI Integration Directory changelist activation process";
            default:
                throw new IllegalArgumentException("Unexpected transport process type: " + transportProcessType);
        }
    }

    /**
     * The technical id serves as both the route segment and the visible link text, so report.url U
     * and id T give an href of U#/devops/transport/T.
     */
    private String buildTransportLink(Transport transport) {
        return String.format(
            "<a href='%s#/devops/transport/%s'>%s</a>",
            contextUrl,
            transport.getTechnicalTransportId(),
            transport.getTechnicalTransportId()
        );
    }
}
