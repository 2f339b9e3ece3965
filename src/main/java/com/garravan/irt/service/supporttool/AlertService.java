/*
 * Thin layer over AlertDao for searches and AlertMapper for writes. The status update methods
 * first set the new value on the caller's Alert and then persist it by id, so the in-memory object
 * matches the stored row without a reload.
 */
package com.garravan.irt.service.supporttool;

import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.dao.AlertMapper;
import com.garravan.irt.dao.daowrapper.AlertDao;

import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stored alerts: their search, their notification and reprocessing outcome and their removal once old.
 */
@Service
@RequiredArgsConstructor
public class AlertService {

    private final AlertDao alertDao;
    private final AlertMapper alertMapper;

    public List<Alert> searchAlerts(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return alertDao.searchByCriteria(alertSearchCriteria, batchMode);
    }

    public void insertAlert(Alert alert) {
        alertMapper.insert(alert);
    }

    public void updateNotificationsStatus(Alert alert, Alert.NotificationsStatus notificationsStatus) {
        // The object is changed before the write, so it already holds the new status if the mapper
        // call then fails.
        alert.setNotificationsStatus(notificationsStatus);
        alertMapper.updateNotificationsStatus(alert.getId(), notificationsStatus);
    }

    public List<Alert> getAlertsToReprocess(String organizationId) {
        return alertMapper.getAlertsToReprocess(organizationId);
    }

    public void updateReprocessingStatus(Alert alert, Alert.ReprocessingStatus reprocessingStatus, String reprocessingError) {
        // Status and error are set together on the object and written together in a single mapper
        // call.
        alert.setReprocessingStatus(reprocessingStatus);
        alert.setReprocessingError(reprocessingError);
        alertMapper.updateReprocessingStatus(alert.getId(), reprocessingStatus, reprocessingError);
    }

    /**
     * The inserts for all results commit together or not at all, when the call comes through the
     * Spring proxy. An empty list does nothing.
     */
    @Transactional
    public void saveExternalIntegrationResults(Alert alert, List<Alert.ExternalIntegrationResult> results) {
        for (Alert.ExternalIntegrationResult result : results) {
            alertMapper.insertExternalIntegrationResult(alert.getId(), result);
            alert.getExternalIntegrationResults().add(result);
        }
    }

    /**
     * Removes the organization's alerts created before the date, with their notification results.
     */
    public int deleteOldAlerts(String organizationId, Date creationDateBefore) {
        // Returns whatever count the mapper reports for the removal.
        return alertMapper.deleteOldAlerts(organizationId, creationDateBefore);
    }
}
