/*
 * Records a reviewer's approval or decline of a transport that is in WAITING_FOR_APPROVAL. On
 * non-binary CPI landscapes the decision applies to the first target item whose approval entry is
 * waiting; the reviewer list comes from that item, and the entry is updated in place. Elsewhere,
 * an approval record is appended to the transport's list. In both cases the transport status moves
 * to IN_PROGRESS or DECLINED, the additional data is serialized, the row is updated, and an
 * ApprovalStartedOrCompleted event is published.
 */
package com.garravan.irt.devops.transport.approval;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.LandscapeItemApprovalData;
import com.garravan.irt.common.model.transport.LandscapeItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportApprovalData;
import com.garravan.irt.common.model.transport.TransportApprovalStatus;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.event.ApprovalStartedOrCompleted;
import com.garravan.irt.framework.util.AuthorizationUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A reviewer approves or declines a transport that waits for approval: on non-binary CPI
 * landscapes for the target system under review, elsewhere for the whole transport.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportApprovalService {

    private final TransportDao transportDao;
    private final ApplicationEventPublisher applicationEventPublisher;

    /**
     * The update and the event publication run inside one Spring transaction.
     */
    @Transactional
    public Transport approveOrDecline(String transportIdOrTechnicalId, boolean approve, String comment, String organizationId, String reviewerEmail) {
        Transport transport = transportDao.getTransportByIdOrTechnicalId(transportIdOrTechnicalId, organizationId, false);
        if (transport == null) {
            throw new ObjectNotFoundException(String.format("Transport %s is not found", transportIdOrTechnicalId));
        }
        // Only WAITING_FOR_APPROVAL is accepted, so a second decision on the same transport fails
        // once the status has changed.
        if (transport.getStatus() != TransportStatus.WAITING_FOR_APPROVAL) {
            throw new ApplicationException(String.format("Transport %s doesn't wait for approval, it is %s", transport.getTechnicalTransportId(), transport.getStatus()));
        }
        Landscape landscape = transport.getLandscape();
        Map<String, LandscapeItemApprovalData> approvals = transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData();
        boolean perTargetSystem = Platform.CPI.equals(landscape.getPlatform()) && !landscape.isBinary();
        // Items without an approval entry are skipped, and the first waiting target item is the
        // one reviewed; if none is waiting, the call fails.
        LandscapeItem reviewedItem = perTargetSystem
            ? landscape.getTargetLandscapeItems().stream()
                .filter(item -> approvals.get(item.getId()) != null && approvals.get(item.getId()).getLandscapeItemStatus() == LandscapeItemStatus.WAITING_FOR_APPROVAL)
                .findFirst().orElseThrow(() -> new ApplicationException("No target system of the transport waits for approval"))
            : landscape.getFirstTargetLandscapeItem();
        // Every CPI landscape, binary or not, takes its reviewers from the reviewed item; other
        // platforms use the landscape-wide list.
        List<String> reviewers = Platform.CPI.equals(landscape.getPlatform())
            ? reviewedItem.getDeserializedAdditionalData().getReviewerEmails()
            : landscape.getDeserializedAdditionalData().getTransportReviewerEmails();
        // An admin may decide even when not listed as a reviewer.
        if (!reviewers.contains(reviewerEmail) && !AuthorizationUtils.isAdmin()) {
            throw new ApplicationException(String.format("%s is not a reviewer of transport %s", reviewerEmail, transport.getTechnicalTransportId()));
        }
        // A single timestamp is shared by whichever approval record is written.
        Date now = new Date();
        if (perTargetSystem) {
            LandscapeItemApprovalData approval = approvals.get(reviewedItem.getId());
            // Approval sets IN_PROGRESS, the same value that approvalAllowsImport in
            // TransportModelInitializationService accepts for importing to that item.
            approval.setLandscapeItemStatus(approve ? LandscapeItemStatus.IN_PROGRESS : LandscapeItemStatus.DECLINED);
            approval.setReviewer(reviewerEmail);
            approval.setReviewerComment(comment);
            approval.setApprovalDate(now);
        } else {
            TransportApprovalData approval = new TransportApprovalData();
            approval.setApprovalStatus(approve ? TransportApprovalStatus.APPROVED : TransportApprovalStatus.DECLINED);
            approval.setReviewer(reviewerEmail);
            approval.setReviewerComment(comment);
            approval.setApprovalDate(now);
            // The record is appended, so earlier decisions remain in the list.
            transport.getDeserializedAdditionalData().getTransportApprovalDataList().add(approval);
        }
        // The transport status changes in both modes, even when only one target item was reviewed.
        transport.setStatus(approve ? TransportStatus.IN_PROGRESS : TransportStatus.DECLINED);
        transport.setAssignedReviewer(reviewerEmail);
        // The approval changes were made on the deserialized data, and this call runs before the
        // update that stores the transport.
        transport.serializeAdditionalData();
        transportDao.update(transport);
        log.info("Transport {} is {} by {}", transport.getTechnicalTransportId(), approve ? "approved" : "declined", reviewerEmail);
        // The event is published after the update, while still inside the transaction.
        applicationEventPublisher.publishEvent(new ApprovalStartedOrCompleted(transport));
        return transport;
    }
}
