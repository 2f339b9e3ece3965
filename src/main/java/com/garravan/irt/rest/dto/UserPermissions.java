/*
 * Holds one boolean flag per user action, with static factories that each build a fresh instance
 * for one feature from role checks supplied by the caller. Each factory sets only its own subset
 * of flags. Every other flag keeps Java's default of false, so an instance from initForTickets,
 * for example, reports no release permissions. Lombok generates the getters, setters and toString.
 */
package com.garravan.irt.rest.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class UserPermissions {

    /**
     * All flags start false; only the factory methods below or explicit setter calls turn them on.
     */
    private boolean releaseMigrationRelease;
    private boolean addScenariosToRelease;
    private boolean updateReleaseDetails;
    private boolean createRelease;
    private boolean deleteRelease;
    private boolean attachTicketsToRelease;
    private boolean detachTicketsFromRelease;
    private boolean moveTicketToDevelopment;
    private boolean startTransport;
    private boolean finishTransport;
    private boolean createDevelopmentTickets;
    private boolean migrateTransportConfigurations;
    private boolean manageTransport;
    private boolean validateTransport;
    private boolean sendTransportToApproval;
    private boolean approveTransport;
    private boolean createTransportWithLatestVersion;
    private boolean migrateTransportPasswords;
    private boolean createTaggingRule;
    private boolean editTaggingRule;
    private boolean importTaggingRule;
    private boolean deleteTaggingRule;
    private boolean startTaggingProcess;
    private boolean createPartnerDirectoryParameter;
    private boolean editPartnerDirectoryParameter;
    private boolean deleteDirectoryParameter;
    private boolean manageSecurityContentObject;
    private boolean runExternalTicketsFetching;
    private boolean manageLandscape;
    private boolean manageTicket;
    private boolean manageTicketAndWorkWithLandscape;
    private boolean createSendMessageRequestFromTemplateId;

    /**
     * Eleven release flags require both the operator/manager check and userCanWorkWithRelease,
     * while migrateTransportConfigurations also accepts the configurator check. Example: (true,
     * false, true) sets all twelve true; (false, true, true) sets only
     * migrateTransportConfigurations; any call with userCanWorkWithRelease false leaves all twelve
     * false.
     */
    public static UserPermissions initForRelease(boolean adminOrDevopsOperatorOrDevopsManager,
                                                 boolean adminOrDevopsConfigurator,
                                                 boolean userCanWorkWithRelease) {
        // Computed once so the eleven setters below all receive the identical value.
        boolean adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithRelease =
            adminOrDevopsOperatorOrDevopsManager && userCanWorkWithRelease;
        UserPermissions userPermissions = new UserPermissions();
        userPermissions.setReleaseMigrationRelease(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithRelease);
        userPermissions.setAddScenariosToRelease(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithRelease);
        userPermissions.setUpdateReleaseDetails(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithRelease);
        userPermissions.setCreateRelease(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithRelease);
        userPermissions.setDeleteRelease(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithRelease);
        userPermissions.setAttachTicketsToRelease(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithRelease);
        userPermissions.setDetachTicketsFromRelease(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithRelease);
        userPermissions.setMoveTicketToDevelopment(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithRelease);
        userPermissions.setStartTransport(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithRelease);
        userPermissions.setFinishTransport(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithRelease);
        userPermissions.setCreateDevelopmentTickets(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithRelease);
        // Here the role part is an OR of both role checks, but userCanWorkWithRelease still gates
        // the result.
        userPermissions.setMigrateTransportConfigurations((adminOrDevopsOperatorOrDevopsManager || adminOrDevopsConfigurator) && userCanWorkWithRelease);
        return userPermissions;
    }

    /**
     * Example: (true, false) gives runExternalTicketsFetching and manageTicket true but
     * manageTicketAndWorkWithLandscape false. A false role check leaves all three false, whatever
     * workWithLandscape is.
     */
    public static UserPermissions initForTickets(boolean adminOrDevopsOperatorOrDevopsManager,
                                                 boolean workWithLandscape) {
        UserPermissions userPermissions = new UserPermissions();
        userPermissions.setRunExternalTicketsFetching(adminOrDevopsOperatorOrDevopsManager);
        userPermissions.setManageTicket(adminOrDevopsOperatorOrDevopsManager);
        userPermissions.setManageTicketAndWorkWithLandscape(adminOrDevopsOperatorOrDevopsManager && workWithLandscape);
        return userPermissions;
    }

    /**
     * Example with (true, false, true, true): manage, validate, send-to-approval, approve and
     * migrateTransportPasswords are true, while createTransportWithLatestVersion is false because
     * replication is enabled. With replicationIsEnabled false, that flag would be true as well.
     */
    public static UserPermissions initForTransport(boolean adminOrDevopsOperatorOrDevopsManager,
                                                   boolean adminOrDevopsConfigurator,
                                                   boolean userCanWorkWithTransport,
                                                   boolean replicationIsEnabled) {
        boolean adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithTransport =
            adminOrDevopsOperatorOrDevopsManager && userCanWorkWithTransport;
        UserPermissions userPermissions = new UserPermissions();
        userPermissions.setManageTransport(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithTransport);
        userPermissions.setValidateTransport(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithTransport);
        userPermissions.setSendTransportToApproval(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithTransport);
        userPermissions.setApproveTransport(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithTransport);
        // Enabled replication switches this flag off even for a user who holds every other
        // transport permission.
        userPermissions.setCreateTransportWithLatestVersion(!replicationIsEnabled && adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithTransport);
        // As with migrateTransportConfigurations, the configurator check alone satisfies the role
        // part, so (false, true, true, x) yields only this flag.
        userPermissions.setMigrateTransportPasswords((adminOrDevopsOperatorOrDevopsManager || adminOrDevopsConfigurator) && userCanWorkWithTransport);
        return userPermissions;
    }

    /**
     * Delete uses the narrower second check, while create, edit, import and start-process use the
     * first. So (true, false) grants four of the five tagging flags, everything except delete.
     */
    public static UserPermissions initForTaggingRule(boolean adminOrOperatorOrManager, boolean adminOrManager) {
        UserPermissions userPermissions = new UserPermissions();
        userPermissions.setCreateTaggingRule(adminOrOperatorOrManager);
        userPermissions.setEditTaggingRule(adminOrOperatorOrManager);
        userPermissions.setDeleteTaggingRule(adminOrManager);
        userPermissions.setImportTaggingRule(adminOrOperatorOrManager);
        userPermissions.setStartTaggingProcess(adminOrOperatorOrManager);
        return userPermissions;
    }

    /**
     * manageLandscape follows landscapeManager alone, while the send-message flag accepts either
     * check: (true, false) sets only createSendMessageRequestFromTemplateId, and (false, true)
     * sets both.
     */
    public static UserPermissions initForCompositeLandscape(boolean adminOrOperatorOrManager, boolean landscapeManager) {
        UserPermissions userPermissions = new UserPermissions();
        userPermissions.setManageLandscape(landscapeManager);
        userPermissions.setCreateSendMessageRequestFromTemplateId(adminOrOperatorOrManager || landscapeManager);
        return userPermissions;
    }

    /**
     * A single check drives create, edit and delete of partner directory parameters, so the three
     * are granted or withheld together.
     */
    public static UserPermissions initForPartnerDirectory(boolean adminOrIrtConfiguratorOrIrtDevOpsConfigurator) {
        UserPermissions userPermissions = new UserPermissions();
        userPermissions.setCreatePartnerDirectoryParameter(adminOrIrtConfiguratorOrIrtDevOpsConfigurator);
        userPermissions.setEditPartnerDirectoryParameter(adminOrIrtConfiguratorOrIrtDevOpsConfigurator);
        userPermissions.setDeleteDirectoryParameter(adminOrIrtConfiguratorOrIrtDevOpsConfigurator);
        return userPermissions;
    }

    /**
     * Only manageSecurityContentObject is set; every other flag stays false.
     */
    public static UserPermissions initForSecurityContentObject(boolean canManage) {
        UserPermissions userPermissions = new UserPermissions();
        userPermissions.setManageSecurityContentObject(canManage);
        return userPermissions;
    }
}
