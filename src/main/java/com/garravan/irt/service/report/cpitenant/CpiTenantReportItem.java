/*
 * A plain mutable bean holding one report row. Lombok generates its getters, setters, toString and
 * no-argument constructor. The list fields hold names as strings and stay null until they are set.
 */
package com.garravan.irt.service.report.cpitenant;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One artifact of a Cloud Integration tenant as a row of the tenant report: what it is, who changed
 * it when, how it runs and what it depends on.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class CpiTenantReportItem {

    private String packageName;
    private String technicalName;
    private String displayedName;
    private String objectType;
    private String description;
    private String changedBy;
    /**
     * A mutable Date that the generated getter and setter share by reference.
     */
    private Date changedAt;
    private String lastTicket;
    private String runtimeStatus;
    /**
     * Boxed Integer, so a row can leave the count unset as null instead of showing zero.
     */
    private Integer agentTestCasesCount;
    private List<String> senderEndpoints;
    private List<String> receiverEndpoints;
    private List<String> parentDependency;
    private List<String> childrenDependency;
    private List<String> parentEndpoints;
    private List<String> childEndpoints;
    private List<String> localResources;
    private List<String> iflowConfigurationParameters;
    private List<String> partnerDirectoryObjects;
    private List<String> securityObjects;
    private List<String> tags;
    private String reportGenerationError;
}
