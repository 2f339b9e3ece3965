/*
 * Carries B2B-specific results from a migration into post-processing. It has only getters and an
 * all-args constructor, so its values are fixed once built.
 */
package com.garravan.irt.devops.pitocpimigration.dto.request;

import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationRequestData;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class B2BMigrationPostProcessingData implements Serializable {

    private String operationMappingId;

    private String cpiAgentId;

    private String iflowName;

    private String iflowProcessDirectUrl;

    private String agreementName;

    private String b2bScenarioName;

    /**
     * Serializing this object succeeds only if this referenced request data is itself serializable
     * at runtime.
     */
    private B2BMigrationRequestData b2bMigrationRequestData;
}
