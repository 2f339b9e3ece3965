/*
 * MyBatis mapper over alerts and their follow-up state. Alerts are inserted first. Afterwards
 * their notifications status, reprocessing status and external integration results are written one
 * alert at a time, and old alerts are purged per organization.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.model.supporttool.Alert;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AlertMapper {

    /**
     * Alerts of the organization with their notification results, newest first, narrowed by the
     * set fields of the criteria.
     */
    List<Alert> searchByCriteria(AlertSearchCriteria alertSearchCriteria);

    /**
     * An alert without an id gets a new UUID, set on the object.
     */
    int insert(Alert alert);

    int updateNotificationsStatus(String id, Alert.NotificationsStatus notificationsStatus);

    /**
     * The organization's alerts whose message may be resent and was not yet, oldest first.
     */
    List<Alert> getAlertsToReprocess(String organizationId);

    /**
     * Stores the status and its error text together in one update.
     */
    int updateReprocessingStatus(String id, Alert.ReprocessingStatus reprocessingStatus, String reprocessingError);

    int insertExternalIntegrationResult(String alertId, Alert.ExternalIntegrationResult result);

    /**
     * The returned int is the number of rows MyBatis reports as deleted.
     */
    int deleteOldAlerts(String organizationId, Date creationDateBefore);
}
