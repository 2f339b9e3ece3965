/*
 * Converts a ConversionInputData into a JSON-friendly form and back. The converting constructor
 * splits each channel and XSLT entry into a small record plus a byte payload, and files each
 * payload in payloadsMap under a relative path such as channels/<name>.xml or xslt/<name>.xslt.
 * The same path is kept in the record's pathToFile. Jackson leaves payloadsMap out, so the bytes
 * travel only through its getter. toConversionInputData reverses this by reading each payload from
 * disk below a root directory, while operation mapping and operation entries, which carry no
 * payloads, are copied as key and value pairs.
 */
package com.garravan.irt.devops.pitocpimigration.model.datapreparation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiScriptResource;
import com.garravan.irt.devops.pitocpimigration.conversion.ChannelData;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.conversion.ICOParameters;
import com.garravan.irt.devops.pitocpimigration.conversion.IFlowParameters;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.mapping.B2BMessageMappingData;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.utils.FileNameFormatter;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.io.FileUtils;

/**
 * With field visibility ANY, Jackson reads and writes the private fields directly, since this
 * outer class declares no getters or setters of its own.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@NoArgsConstructor
public class FlatConversionInputData {

    private IntegratedConfiguration750 integratedConfiguration750;
    /**
     * Map entries are held as lists of records that carry the key next to the value, so object
     * keys such as CommunicationChannelID serialize as ordinary fields rather than as JSON map
     * keys.
     */
    private List<ChannelInputDataForArchive> channelInputDataList = new ArrayList<>();
    private List<XsltInputDataForArchive> xsltInputDataDataList = new ArrayList<>();
    private List<OperationMappingEntityInputDataForArchive> operationMappingEntityList = new ArrayList<>();
    private List<OperationEntityInputDataForArchive> operationEntityList = new ArrayList<>();

    private MigrationOptions migrationOptions;
    private IFlowParameters iflowParameters;
    private ICOParameters icoParameters;
    private List<ModuleReplacement> moduleReplacements;
    private Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap;
    private Map<String, B2BMessageMappingData> messageMappingNameToB2BMessageMappingParametersMap;
    private Map<String, LinkedHashSet<String>> swcIdsMapping;

    /**
     * Only the converting constructor fills this map. After JSON deserialization it stays empty,
     * so the caller must keep each payload at its key below the root directory for
     * toConversionInputData to find it.
     */
    @JsonIgnore
    @Getter
    private Map<String, byte[]> payloadsMap = new HashMap<>();

    public FlatConversionInputData(ConversionInputData conversionInputData) {
        this.integratedConfiguration750 = conversionInputData.getIntegratedConfiguration();
        for (Map.Entry<CommunicationChannelID, ChannelData> entry : conversionInputData.getChannelsMap().entrySet()) {
            CommunicationChannelID communicationChannelID = entry.getKey();
            ChannelData channelData = entry.getValue();

            // The file name comes from the channel ID's string form. If two IDs format to the same
            // name, both records keep that path, and the later payload replaces the earlier one in
            // payloadsMap.
            String pathToFile = String.format("channels/%s.xml", FileNameFormatter.formatStringForFileName(communicationChannelID.toString()));
            this.channelInputDataList.add(new ChannelInputDataForArchive(communicationChannelID, channelData.getCommunicationChannel(), pathToFile));
            this.payloadsMap.put(pathToFile, channelData.getPayload());
        }

        for (Map.Entry<XsltKey, XsltData> entry : conversionInputData.getXsltMap().entrySet()) {
            XsltKey xsltKey = entry.getKey();
            XsltData xsltData = entry.getValue();

            String migrationTemplateName = xsltData.getMigrationTemplateName();
            // The template name is used unchanged in the path. Entries with different XsltKeys but
            // the same template name therefore share one path, and the last payload put wins.
            String pathToFile = String.format("xslt/%s.xslt", migrationTemplateName);
            this.xsltInputDataDataList.add(new XsltInputDataForArchive(xsltKey, xsltData.getMigrationTemplateId(), migrationTemplateName, pathToFile));
            this.payloadsMap.put(pathToFile, xsltData.getXsltPayload());
        }

        for (Map.Entry<DesignObjectID, OperationMappingEntity> entry : conversionInputData.getOperationMappingEntityMap().entrySet()) {
            this.operationMappingEntityList.add(new OperationMappingEntityInputDataForArchive(entry.getKey(), entry.getValue()));
        }

        for (Map.Entry<DesignObjectID, OperationEntity> entry : conversionInputData.getOperationEntityMap().entrySet()) {
            this.operationEntityList.add(new OperationEntityInputDataForArchive(entry.getKey(), entry.getValue()));
        }

        // These values are assigned exactly as the getters return them, with no copying in this
        // class.
        this.migrationOptions = conversionInputData.getMigrationOptions();
        this.iflowParameters = conversionInputData.getIflowParameters();
        this.icoParameters = conversionInputData.getIcoParameters();
        this.moduleReplacements = conversionInputData.getModuleReplacements();
        this.archiveProgramNameToCpiScriptResourceMap = conversionInputData.getArchiveProgramNameToCpiScriptResourceMap();
        this.messageMappingNameToB2BMessageMappingParametersMap = conversionInputData.getMessageMappingNameToB2BMessageMappingDataMap();
        this.swcIdsMapping = conversionInputData.getSwcIdsMapping();
    }

    /**
     * Rebuilds each map from its list, reading channel and XSLT payloads through getPayload. A
     * missing or unreadable file, or a path that leaves rootPath, stops the whole rebuild with an
     * exception. If a list holds two records with the same key, the later record overwrites the
     * earlier one in the map.
     */
    public ConversionInputData toConversionInputData(Path rootPath) throws Exception {
        Map<CommunicationChannelID, ChannelData> channelsMap = new HashMap<>();
        for (ChannelInputDataForArchive channelInputDataForArchive : this.channelInputDataList) {
            ChannelData channelData = ChannelData.of(
                channelInputDataForArchive.getCommunicationChannel(),
                getPayload(rootPath, channelInputDataForArchive.getPathToFile())
            );
            channelsMap.put(channelInputDataForArchive.getCommunicationChannelID(), channelData);
        }

        Map<XsltKey, XsltData> xsltMap = new HashMap<>();
        for (XsltInputDataForArchive xsltInputDataForArchive : this.xsltInputDataDataList) {
            XsltData xsltData = XsltData.of(
                xsltInputDataForArchive.getMigrationTemplateId(),
                xsltInputDataForArchive.getMigrationTemplateName(),
                getPayload(rootPath, xsltInputDataForArchive.getPathToFile())
            );
            xsltMap.put(xsltInputDataForArchive.getXsltKey(), xsltData);
        }

        Map<DesignObjectID, OperationMappingEntity> operationMappingEntityMap = new HashMap<>();
        for (OperationMappingEntityInputDataForArchive operationMappingEntityInputDataForArchive : this.operationMappingEntityList) {
            operationMappingEntityMap.put(operationMappingEntityInputDataForArchive.getOperationMappingId(), operationMappingEntityInputDataForArchive.getOperationMappingEntity());
        }

        Map<DesignObjectID, OperationEntity> operationEntityMap = new HashMap<>();
        for (OperationEntityInputDataForArchive operationEntityInputDataForArchive : this.operationEntityList) {
            operationEntityMap.put(operationEntityInputDataForArchive.getOperationId(), operationEntityInputDataForArchive.getOperationEntity());
        }

        // The constructor takes only the five core parts. Each with call sets one of the remaining
        // values, and the instance returned at the end of the chain is the result.
        return new ConversionInputData(
            this.integratedConfiguration750,
            channelsMap,
            xsltMap,
            operationMappingEntityMap,
            operationEntityMap
        ).withMigrationOptions(this.migrationOptions)
            .withIflowParameters(this.iflowParameters)
            .withIcoParameters(this.icoParameters)
            .withModuleReplacements(this.moduleReplacements)
            .withArchiveProgramNameToCpiScriptResourceMap(this.archiveProgramNameToCpiScriptResourceMap)
            .withMessageMappingNameToB2BMessageMappingDataMap(this.messageMappingNameToB2BMessageMappingParametersMap)
            .withSwcIdsMapping(this.swcIdsMapping);
    }

    /**
     * Both paths are made absolute and normalized before the startsWith check, so ".." segments
     * are resolved first. For example, with rootPath /data and fileToPath ../etc/x, the file path
     * becomes /etc/x, which is not under /data, so an IOException is thrown. Path.startsWith
     * compares whole name elements, so /data2/x is not treated as inside /data.
     */
    private byte[] getPayload(Path rootPath, String fileToPath) throws IOException {
        Path basePath = Paths.get(rootPath.toString()).toAbsolutePath().normalize();
        Path filePath = Paths.get(rootPath.toString(), fileToPath).toAbsolutePath().normalize();
        if (!filePath.startsWith(basePath)) {
            throw new IOException(String.format("File %s is outside of %s", fileToPath, rootPath));
        }
        return FileUtils.readFileToByteArray(
            filePath.toFile()
        );
    }

    /**
     * Pairs a channel ID and its channel with the relative path of its payload. The setters and
     * the no-argument constructor let Jackson rebuild it.
     */
    @Getter
    @AllArgsConstructor
    @NoArgsConstructor
    @Setter
    private static class ChannelInputDataForArchive {
        private CommunicationChannelID communicationChannelID;
        private CommunicationChannel communicationChannel;
        private String pathToFile;
    }

    /**
     * Keeps the XsltKey together with the template id and name needed by XsltData.of, plus the
     * relative path of the XSLT payload.
     */
    @Getter
    @AllArgsConstructor
    @NoArgsConstructor
    @Setter
    private static class XsltInputDataForArchive {
        private XsltKey xsltKey;
        private String migrationTemplateId;
        private String migrationTemplateName;
        private String pathToFile;
    }

    /**
     * Holds one operation mapping entry from ConversionInputData as a serializable key and value
     * pair.
     */
    @Getter
    @AllArgsConstructor
    @NoArgsConstructor
    @Setter
    private static class OperationMappingEntityInputDataForArchive {
        private DesignObjectID operationMappingId;
        private OperationMappingEntity operationMappingEntity;
    }

    /**
     * Holds one operation entry from ConversionInputData as a serializable key and value pair.
     */
    @Getter
    @AllArgsConstructor
    @NoArgsConstructor
    @Setter
    private static class OperationEntityInputDataForArchive {
        private DesignObjectID operationId;
        private OperationEntity operationEntity;
    }
}
