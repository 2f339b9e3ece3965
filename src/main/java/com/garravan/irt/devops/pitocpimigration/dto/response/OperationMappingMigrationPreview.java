/*
 * Carries an operation mapping migration preview. Log data, archive name, resources and BPMN XML
 * are set once by the constructor and only read afterwards. Package, agreement, flow and scenario
 * names and the process URL start null and are filled later through setters.
 */
package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Getter
@ToString
@FieldDefaults(makeFinal = false, level = AccessLevel.PRIVATE)
public class OperationMappingMigrationPreview {

    MigrationLogData migrationLogData;
    String inputDataArchiveName;
    List<CpiResource> cpiResources;
    String bpmnXml;

    /**
     * Each setter below is the only way to change its field after construction.
     */
    @Setter
    String packageTechnicalName;

    @Setter
    String packageName;

    @Setter
    String agreementName;

    @Setter
    String iflowName;

    @Setter
    String iflowProcessDirectUrl;

    @Setter
    String b2bScenarioName;

    public OperationMappingMigrationPreview(MigrationLogData migrationLogData, String inputDataArchiveName, List<CpiResource> cpiResources, String bpmnXml) {
        this.migrationLogData = migrationLogData;
        this.inputDataArchiveName = inputDataArchiveName;
        this.cpiResources = cpiResources;
        this.bpmnXml = bpmnXml;
    }
}
