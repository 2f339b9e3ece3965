/*
 * Carries transport search criteria, mostly as raw strings from the client. wrapParams turns them
 * into query values: text fields go through the base class's LIKE helper, the status, platform and
 * type strings become enum lists via partial-name lookups (null when blank), and the yes/no
 * strings become Booleans. wrapTransportParams first swaps importedBy and assignedReviewer from a
 * name fragment to a matching user technical id, then calls wrapParams, so callers needing that
 * lookup should use it instead of wrapParams alone.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.enumeration.TransportType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@Getter
@Setter
public class TransportFilter extends AbstractFilter {

    private String technicalTransportId;

    /**
     * Raw text that wrapParams turns into transportStatuses; platform and transportType become
     * platforms and transportTypes in the same way.
     */
    private String status;

    private List<TransportStatus> transportStatuses;

    private List<Platform> platforms;

    private String technicalTicketIdOrName;

    private List<String> ticketIds;

    private String landscapeName;

    private String importedBy;

    private String assignedReviewer;

    private String platform;

    private String name;

    private String externalId;

    private String batchId;

    private String transportType;

    private List<TransportType> transportTypes;

    /**
     * String forms of the yes/no criteria; wrapParams fills active, valid and scheduled from them
     * through convertStringToBoolean.
     */
    private String activeStr;

    private String validStr;

    private Boolean valid;

    private Boolean active;

    private String scheduledStr;

    private Boolean scheduled;

    private String scheduledBy;

    private static final List<String> POSSIBLE_COLUMN_NAMES = Arrays.asList(
        "TECHNICAL_TRANSPORT_ID",
        "STATUS",
        "NAME",
        "LANDSCAPE_NAME",
        "IMPORTED_BY",
        "ASSIGNED_REVIEWER",
        "PLATFORM",
        "EXTERNAL_ID",
        "BATCH_ID",
        "TRANSPORT_TYPE",
        "ACTIVE",
        "VALID",
        "SCHEDULED",
        "SCHEDULED_BY",
        "SCHEDULED_AT",
        "CREATION_DATE"
    );

    public TransportFilter(String organizationId) {
        super(organizationId);
    }

    @Override
    public void wrapParams() {
        technicalTransportId = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(technicalTransportId);
        // A blank status sets transportStatuses to null; otherwise the statuses matching the
        // partial name replace any list set before.
        transportStatuses = StringUtils.isBlank(status) ? null : TransportStatus.filterTransportStatusesByPartialName(status);
        technicalTicketIdOrName = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(technicalTicketIdOrName);
        landscapeName = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(landscapeName);
        importedBy = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(importedBy);
        assignedReviewer = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(assignedReviewer);
        platforms = StringUtils.isBlank(platform) ? null : Platform.filterPlatformsByPartialName(platform);
        name = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(name);
        externalId = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(externalId);
        batchId = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(batchId);
        transportTypes = StringUtils.isBlank(transportType) ? null : TransportType.filterTransportTypesByPartialName(transportType);
        active = convertStringToBoolean(activeStr);
        valid = convertStringToBoolean(validStr);
        scheduled = convertStringToBoolean(scheduledStr);
        scheduledBy = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(scheduledBy);
    }

    /**
     * The user lookups must run before wrapParams so that the later steps work on the resolved
     * technical ids.
     */
    public void wrapTransportParams(Map<String, String> userTechnicalIdToUserName) {
        setImportedByUsingPartialName(userTechnicalIdToUserName);
        setAssignedReviewerUsingPartialName(userTechnicalIdToUserName);
        wrapParams();
    }

    public void setImportedByUsingPartialName(Map<String, String> userTechnicalIdToUserName) {
        if (StringUtils.isBlank(importedBy)) {
            return;
        }
        // Picks the first entry whose user name or technical id contains importedBy,
        // case-sensitively; which entry is first depends on the map's iteration order, and with no
        // match importedBy stays unchanged. E.g. importedBy "Build" with {U42 -> "Build Service"}
        // becomes the wrapped form of U42. A null user name in the map throws
        // NullPointerException.
        userTechnicalIdToUserName
            .entrySet()
            .stream()
            .filter(
                userTechnicalIdToUserNameEntry ->
                    userTechnicalIdToUserNameEntry.getValue().contains(importedBy)
                        || userTechnicalIdToUserNameEntry.getKey().contains(importedBy)
            )
            .findFirst()
            .ifPresent(entry ->
                importedBy = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(entry.getKey())
            );
    }

    public void setAssignedReviewerUsingPartialName(Map<String, String> userTechnicalIdToUserName) {
        if (StringUtils.isBlank(assignedReviewer)) {
            return;
        }
        // Same lookup as for importedBy, applied to assignedReviewer.
        userTechnicalIdToUserName
            .entrySet()
            .stream()
            .filter(
                userTechnicalIdToUserNameEntry ->
                    userTechnicalIdToUserNameEntry.getValue().contains(assignedReviewer)
                        || userTechnicalIdToUserNameEntry.getKey().contains(assignedReviewer)
            )
            .findFirst()
            .ifPresent(entry ->
                assignedReviewer = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(entry.getKey())
            );
    }

    @Override
    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }

}
