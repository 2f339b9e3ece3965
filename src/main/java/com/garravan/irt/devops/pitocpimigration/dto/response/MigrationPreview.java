/*
 * Holds the result of a migration preview: inbound and outbound flow previews, channel mappings,
 * templates, receiver settings, resources, options and log data. Values are exposed through
 * generated getters only, so they are fixed at construction. The Lombok all-arguments constructor
 * takes the eleven fields in declaration order. The three-argument constructor fills only the log
 * data, archive name and resources, leaving the other fields null and the flag false.
 */
package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.devops.pitocpimigration.domain.MigrationTemplatesDirectoryExistenceValidationResult;
import com.garravan.irt.devops.pitocpimigration.dto.ChannelMapping;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.IFlowMigrationData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;

import java.util.List;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Getter
@ToString
@FieldDefaults(makeFinal = false, level = AccessLevel.PRIVATE)
@AllArgsConstructor
public class MigrationPreview {

    /**
     * Reordering these fields changes the parameter order of the generated all-arguments
     * constructor, and every caller of it must follow.
     */
    List<IFlowPreviewData> inboundIflowPreviewDataList;
    List<IFlowPreviewData> outboundIflowPreviewDataList;
    Set<ChannelMapping> channelsMapping;
    List<MigrationTemplate> migrationTemplates;
    MigrationLogData migrationLogData;
    String inputDataArchiveName;
    MigrationTemplatesDirectoryExistenceValidationResult migrationTemplatesDirectoryExistenceValidationResult;
    List<ReceiverSettings> receiverSettingsList;
    List<CpiResource> cpiResources;
    MigrationOptions migrationOptions;
    boolean hasChannelsWithCsvConversion;

    public MigrationPreview(MigrationLogData migrationLogData, String inputDataArchiveName, List<CpiResource> cpiResources) {
        this.migrationLogData = migrationLogData;
        this.inputDataArchiveName = inputDataArchiveName;
        this.cpiResources = cpiResources;
    }

    /**
     * The all-arguments constructor takes bpmnXml, the flow migration data and the archive name in
     * that order; the one-argument constructor leaves both strings null.
     */
    @Getter
    @ToString
    @AllArgsConstructor
    @FieldDefaults(makeFinal = false, level = AccessLevel.PRIVATE)
    public static class IFlowPreviewData {
        String bpmnXml;
        IFlowMigrationData iflowMigrationData;
        String inputDataArchiveName;

        public IFlowPreviewData(IFlowMigrationData iflowMigrationData) {
            this.iflowMigrationData = iflowMigrationData;
        }
    }

}
