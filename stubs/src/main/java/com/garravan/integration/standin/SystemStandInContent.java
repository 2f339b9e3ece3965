// Stands in for the SAP systems: their starting content, read once from a small JSON file.
package com.garravan.integration.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.cpi.entity.partner_directory.Partner;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.integration.tpm.entity.CreateBusinessEntityRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.ResourceUtils;

/**
 * Fills the in-memory systems from the JSON file that the system property irt.standin.content names
 * ("classpath:..." or a file path; classpath:standin/systems.json when unset), through the writes the
 * clients make: {"systems": [{"address": "http://127.0.0.1:18991",
 * "cpi": {"packages": [{"id", "name", "description", "vendor", "version", "iflows": [{"id", "name",
 * "description", "sender": {adapter properties},
 * "externalizedParameters": {key: value}, "deployed", "logLevel"}]}], "messages": [{"path", "contentType", "payload"}],
 * "partners": [{"pid", "stringParameters": [{"id", "value"}], "binaryParameters": [{"id", "contentType", "value"}]}]},
 * "tpm": {"tradingPartners": [{"name", "shortName", "countryCode", "cityName"}], "migs": [{"ObjectGUID", "MIGGUID", ...}]},
 * "directory": {"integratedConfigurations": [IntegratedConfiguration750 as JSON], "communicationChannels": [CommunicationChannel as JSON], "objects": [{"type", "name", "namespace", "deleted"}]},
 * "messageMonitor": [{PI message entry fields, "versions": {"BI": payload, ...}}]}]}.
 * An iFlow's bundle is built from the model template standin/iflow.iflw.
 */
final class SystemStandInContent {

    static final String SETTING = "irt.standin.content";
    static final String DEFAULT_LOCATION = "classpath:standin/systems.json";
    private static final String IFLOW_TEMPLATE = "/standin/iflow.iflw";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SystemStandInContent() {
    }

    static void load(String location) {
        try (InputStream input = ResourceUtils.getURL(location).openStream()) {
            for (JsonNode system : MAPPER.readTree(input).path("systems")) {
                String address = system.path("address").asText();
                if (system.has("cpi")) {
                    loadCpi(SystemStandIns.state(address, CpiSystemState.class, CpiSystemState::new), system.get("cpi"));
                }
                if (system.has("tpm")) {
                    loadTpm(SystemStandIns.state(address, TpmSystemState.class, TpmSystemState::new), system.get("tpm"));
                }
                if (system.has("directory")) {
                    loadDirectory(SystemStandIns.state(address, DirectorySystemState.class, DirectorySystemState::new), system.get("directory"));
                }
                for (JsonNode message : system.path("messageMonitor")) {
                    PiMessageMonitorState.of(address).addMessageEntry(messageEntry(message));
                }
            }
        } catch (IOException | DirectoryOperationException ex) {
            throw new IllegalStateException("The stand-in content " + location + " can't be loaded: " + ex.getMessage(), ex);
        }
    }

    private static void loadCpi(CpiSystemState state, JsonNode cpi) throws IOException {
        for (JsonNode pkg : cpi.path("packages")) {
            String packageId = pkg.path("id").asText();
            state.createPackage(packageId, pkg.path("name").asText(null), pkg.path("description").asText(null),
                pkg.path("vendor").asText(null), pkg.path("version").asText(null));
            for (JsonNode iflow : pkg.path("iflows")) {
                String id = iflow.path("id").asText();
                String name = iflow.path("name").asText(id);
                state.createArtifact(CpiArtifactType.INTEGRATION_FLOW, id, name, iflow.path("description").asText(null),
                    packageId, packageId, iflowBundle(id, name, iflow.path("sender")));
                List<CpiExternalConfiguration> parameters = new ArrayList<>();
                iflow.path("externalizedParameters").fields().forEachRemaining(parameter ->
                    parameters.add(new CpiExternalConfiguration(parameter.getKey(), parameter.getValue().asText(), "xsd:string")));
                state.getExternalConfigurations().put(id, parameters);
                if (iflow.path("deployed").asBoolean()) {
                    state.deploy(id, "standin");
                    if (iflow.has("logLevel")) {
                        state.setLogLevel(id, iflow.path("logLevel").asText());
                    }
                }
            }
        }
        for (JsonNode partnerNode : cpi.path("partners")) {
            Partner partner = new Partner();
            partner.setPid(partnerNode.path("pid").asText());
            partner.getStringParameters().addAll(parameters(partner.getPid(), partnerNode.path("stringParameters")));
            partner.getBinaryParameters().addAll(parameters(partner.getPid(), partnerNode.path("binaryParameters")));
            state.getPartners().put(partner.getPid(), partner);
        }
        for (JsonNode message : cpi.path("messages")) {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.parseMediaType(message.path("contentType").asText("text/plain")));
            state.processMessage(message.path("path").asText(),
                new HttpEntity<>(message.path("payload").asText().getBytes(StandardCharsets.UTF_8), headers));
        }
    }

    /**
     * A message entry of a PI system's message monitor: its fields as named in MessageEntry, a
     * new message id when none is given, and its logged versions as text by name.
     */
    private static PiMessageMonitorState.MessageEntry messageEntry(JsonNode message) {
        PiMessageMonitorState.MessageEntry entry = MAPPER.convertValue(((ObjectNode) message.deepCopy()).without("versions"), PiMessageMonitorState.MessageEntry.class);
        if (entry.getMessageId() == null) {
            entry.setMessageId(UUID.randomUUID().toString());
        }
        message.path("versions").fields().forEachRemaining(version -> entry.getVersions().put(version.getKey(), version.getValue().asText().getBytes(StandardCharsets.UTF_8)));
        return entry;
    }

    private static List<PartnerDirectoryParameter> parameters(String pid, JsonNode parameterNodes) {
        List<PartnerDirectoryParameter> parameters = new ArrayList<>();
        for (JsonNode parameterNode : parameterNodes) {
            PartnerDirectoryParameter parameter = new PartnerDirectoryParameter();
            parameter.setPid(pid);
            parameter.setId(parameterNode.path("id").asText());
            parameter.setContentType(parameterNode.path("contentType").asText(null));
            parameter.setValue(parameterNode.path("value").asText().getBytes(StandardCharsets.UTF_8));
            parameter.setCreatedBy("standin");
            parameter.setCreatedTime(new Date());
            parameters.add(parameter);
        }
        return parameters;
    }

    private static void loadTpm(TpmSystemState state, JsonNode tpm) {
        for (JsonNode mig : tpm.path("migs")) {
            state.putMigVersion(new org.json.JSONObject(mig.toString()));
        }
        for (JsonNode partner : tpm.path("tradingPartners")) {
            CreateBusinessEntityRequest request = new CreateBusinessEntityRequest(TpmSystemState.TRADING_PARTNER);
            request.setName(partner.path("name").asText());
            request.setShortName(partner.path("shortName").asText(null));
            request.getProfile().getAddress().setCountryCode(partner.path("countryCode").asText(null));
            request.getProfile().getAddress().setCityName(partner.path("cityName").asText(null));
            state.createBusinessEntity(TpmSystemState.TRADING_PARTNER, null, request);
        }
    }

    private static void loadDirectory(DirectorySystemState state, JsonNode directory) throws IOException, DirectoryOperationException {
        String changeListId = state.createChangeList();
        for (JsonNode ico : directory.path("integratedConfigurations")) {
            state.saveIntegratedConfiguration(changeListId, MAPPER.treeToValue(ico, IntegratedConfiguration750.class));
        }
        state.activateChangeList(changeListId);
        for (JsonNode channel : directory.path("communicationChannels")) {
            state.saveCommunicationChannel(MAPPER.treeToValue(channel, CommunicationChannel.class));
        }
        for (JsonNode object : directory.path("objects")) {
            state.addObject(new DirectorySystemState.RegistryObject(object.path("type").asText(), object.path("name").asText(),
                object.path("namespace").asText(null), new Date(), object.path("deleted").asBoolean()));
        }
    }

    /**
     * The iFlow bundle (ZIP): a manifest and the model from the template, its sender message flow carrying the
     * given adapter properties.
     */
    private static byte[] iflowBundle(String id, String name, JsonNode senderProperties) throws IOException {
        StringBuilder properties = new StringBuilder();
        senderProperties.fields().forEachRemaining(property -> properties.append("                <ifl:property><key>")
            .append(StringEscapeUtils.escapeXml10(property.getKey())).append("</key><value>")
            .append(StringEscapeUtils.escapeXml10(property.getValue().asText())).append("</value></ifl:property>\n"));
        String model;
        try (InputStream template = SystemStandInContent.class.getResourceAsStream(IFLOW_TEMPLATE)) {
            if (template == null) {
                throw new IOException(IFLOW_TEMPLATE + " not found");
            }
            model = new String(template.readAllBytes(), StandardCharsets.UTF_8)
                .replace("${senderProperties}", properties)
                .replace("${name}", StringEscapeUtils.escapeXml10(name));
        }
        // The bundle holds only the manifest and the model, while an iFlow downloaded from Cloud
        // Integration also carries files such as .project and metainfo.prop.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write(("Manifest-Version: 1.0\r\nBundle-SymbolicName: " + id + "\r\nBundle-Name: " + name + "\r\nBundle-Version: 1.0.0\r\n")
                .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("src/main/resources/scenarioflows/integrationflow/" + id + ".iflw"));
            zip.write(model.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
