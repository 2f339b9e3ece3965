package com.garravan.irt.service.supporttool;

import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.model.supporttool.Alert;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Placeholder of helper R so TestRunService compiles; helper M writes the real AlertService (alerts
 * are not stored in this copy, so none are found).
 */
@Service
public class AlertService {

    public List<Alert> searchAlerts(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return new ArrayList<>();
    }
}
