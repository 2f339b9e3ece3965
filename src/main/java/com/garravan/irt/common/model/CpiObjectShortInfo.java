/*
 * Summarizes a CPI integration object by letting the parent constructor copy the common fields,
 * then reading the CPI names, package and multicast flag from the object's CPI data.
 */
package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Without callSuper, toString prints only the four fields declared here, not the inherited ones.
 */
@ToString
@Getter
@Setter
@NoArgsConstructor
public class CpiObjectShortInfo extends IntegrationObjectShortInfo {

    private String packageName;
    private String technicalName;
    private String displayedName;
    private boolean hasParallelMulticastAndNotUpdatedManuallyYet;

    /**
     * Expects a CPI object: its typed data and that data's additional data are both read with no
     * null check.
     */
    public CpiObjectShortInfo(IntegrationObject integrationObject) {
        super(integrationObject);
        CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
        this.technicalName = cpiIntegrationObjectData.getTechnicalName();
        this.displayedName = cpiIntegrationObjectData.getDisplayedName();
        this.packageName = cpiIntegrationObjectData.getDeserializedAdditionalData().getPackageTechnicalName();
        this.hasParallelMulticastAndNotUpdatedManuallyYet = cpiIntegrationObjectData.getDeserializedAdditionalData().isHasParallelMulticastAndNotUpdatedManuallyYet();
    }
}
