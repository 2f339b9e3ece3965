package com.garravan.irt.common.model.supporttool;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An alert caught by a consumer rule, with the outcome of notifying each external integration.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class Alert extends AbstractEntity {

    private String organizationId;
    private String consumerId;
    private String ruleId;
    private String testRunId;
    private String receivedAlertId;
    private Date creationDate;
    private String subject;
    private String message;
    private List<ExternalIntegrationResult> externalIntegrationResults = new ArrayList<>();

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ExternalIntegrationResult implements Serializable {

        private String externalIntegrationId;
        private ExternalIntegrationType externalIntegrationType;
        private boolean successful;
        private String errorMessage;
    }
}
