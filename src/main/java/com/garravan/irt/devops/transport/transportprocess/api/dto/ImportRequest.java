/*
 * Request data for importing one transport, extending the common process request with the
 * transport id and a flag that skips the permission check.
 */
package com.garravan.irt.devops.transport.transportprocess.api.dto;

import com.garravan.irt.common.progress.AbstractProcessRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Import of a transport into its next landscape item.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ImportRequest extends AbstractProcessRequest {

    private String transportId;
    private boolean skipPermissionsCheck;

    /**
     * Fills the inherited AbstractProcessRequest fields (batch SQL session, user name and
     * technical id, organization) and the two own fields in one call; anything else inherited
     * keeps its default.
     */
    public static ImportRequest create(String transportId, boolean useBatchSqlSession, String currentUserName, String currentUserTechnicalId,
                                       String organizationId, boolean skipPermissionsCheck) {
        ImportRequest request = new ImportRequest();
        request.setTransportId(transportId);
        request.setUseBatchSqlSession(useBatchSqlSession);
        request.setCurrentUserName(currentUserName);
        request.setCurrentUserTechnicalId(currentUserTechnicalId);
        request.setOrganizationId(organizationId);
        request.setSkipPermissionsCheck(skipPermissionsCheck);
        return request;
    }
}
