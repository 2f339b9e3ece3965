/*
 * Backs the Groovy IDE against an agent's tenant. Script runs post JSON to the script executor
 * iFlow, which must already be deployed. XSLT runs first redeploy the XSLT executor iFlow with the
 * mapping packed into its bundle, then post the raw body. Script edits download the flow's zip
 * archive, replace or add one entry, and upload the whole archive again. Test data comes from
 * recorded messages and their trace properties, and comparisons use `DiffHelper` for the body and
 * a name-by-name check for headers and properties. Script test cases are stored through
 * `ScriptTestCaseDao`, with their arguments and expected result kept as serialized additional
 * data.
 */
package com.garravan.irt.service.ide;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.DocumentHelper;
import com.garravan.diff.core.DiffHelper;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.common.client.HttpMessageSender;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.irt.common.dto.ide.ComparisonRequest;
import com.garravan.irt.common.dto.ide.ComparisonResult;
import com.garravan.irt.common.dto.ide.ScriptCreateRequest;
import com.garravan.irt.common.dto.ide.ScriptTestingData;
import com.garravan.irt.common.dto.ide.ScriptTestingRequest;
import com.garravan.irt.common.dto.ide.ScriptType;
import com.garravan.irt.common.dto.ide.ScriptUpdateRequest;
import com.garravan.irt.common.dto.ide.SearchMessagesRelatedToScriptRequest;
import com.garravan.irt.common.dto.request.SaveScriptTestCaseRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.PropertyType;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.groovyide.ScriptTestCase;
import com.garravan.irt.common.model.groovyide.ScriptTestCaseRunResult;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.ScriptTestCaseDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.hcp.integration.client.CpiClientsDecorator;
import com.garravan.irt.service.BlobStoreService;
import com.garravan.irt.service.RapidRuntimePackageManagerService;
import com.garravan.irt.testing.IflmapUrlResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * The Groovy IDE: runs Groovy scripts (through the script executor iFlow of the Rapid Runtime package)
 * and XSLT mappings (through the XSLT executor iFlow, deployed with the mapping) on an agent's tenant,
 * edits the scripts of integration flows, builds test data from recorded messages, compares results
 * and keeps script test cases.
 */
@Slf4j
@Service
public class GroovyIdeService {

    /**
     * Paths appended to the agent's runtime URL resolved by `IflmapUrlResolver`.
     */
    static final String SCRIPT_EXECUTOR_PATH = "/http/ScriptExecutor";
    static final String XSLT_EXECUTOR_PATH = "/http/XsltExecutor";
    /**
     * Archive locations of scripts and mappings inside an integration flow bundle; a new script's
     * name is appended to one of them.
     */
    private static final String SCRIPT_FOLDER = "src/main/resources/script/";
    private static final String MAPPING_FOLDER = "src/main/resources/mapping/";
    /**
     * The mapping of the XSLT executor iFlow that is replaced by the one to run.
     */
    private static final String XSLT_EXECUTOR_MAPPING = MAPPING_FOLDER + "XSLTMapping.xsl";

    private final AgentDao agentDao;
    private final TrackedObjectDao trackedObjectDao;
    private final MessageDao messageDao;
    private final ScriptTestCaseDao scriptTestCaseDao;
    private final BlobStoreService blobStoreService;
    private final RequestContextCreationService requestContextCreationService;
    private final HttpMessageSender httpMessageSender;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final CpiClientsDecorator cpiClientsDecorator;
    private final RapidRuntimePackageManagerService rapidRuntimePackageManagerService;
    private final DiffHelper diffHelper;
    private final ObjectMapper jsonObjectMapper;

    public GroovyIdeService(AgentDao agentDao, TrackedObjectDao trackedObjectDao, MessageDao messageDao, ScriptTestCaseDao scriptTestCaseDao,
                            BlobStoreService blobStoreService, RequestContextCreationService requestContextCreationService,
                            HttpMessageSender httpMessageSender, CpiIntegrationFlowClient cpiIntegrationFlowClient,
                            CpiClientsDecorator cpiClientsDecorator, RapidRuntimePackageManagerService rapidRuntimePackageManagerService,
                            DiffHelper diffHelper, @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper) {
        this.agentDao = agentDao;
        this.trackedObjectDao = trackedObjectDao;
        this.messageDao = messageDao;
        this.scriptTestCaseDao = scriptTestCaseDao;
        this.blobStoreService = blobStoreService;
        this.requestContextCreationService = requestContextCreationService;
        this.httpMessageSender = httpMessageSender;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.cpiClientsDecorator = cpiClientsDecorator;
        this.rapidRuntimePackageManagerService = rapidRuntimePackageManagerService;
        this.diffHelper = diffHelper;
        this.jsonObjectMapper = jsonObjectMapper;
    }

    /**
     * Sends the script, its function and the test message to the script executor iFlow of the agent's
     * tenant; the message the function gives back.
     */
    public ScriptTestCaseRunResult runGroovyScript(ScriptTestingRequest scriptTestingRequest, String organizationId) throws IOException {
        // Fails with `ObjectNotFoundException` unless the agent belongs to the organization.
        Agent agent = getAgent(scriptTestingRequest.getAgentId(), organizationId);
        // A `LinkedHashMap` keeps the JSON fields in this fixed order; absent values are still
        // sent, as JSON nulls.
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("script", scriptTestingRequest.getScript());
        request.put("functionName", scriptTestingRequest.getFunctionName());
        request.put("body", scriptTestingRequest.getBody());
        request.put("headers", scriptTestingRequest.getHeaders());
        request.put("properties", scriptTestingRequest.getProperties());
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // A 404 from the tenant becomes a "not deployed" error in `send`; any other HTTP error
        // status reports the executor's response body.
        String answer = send(agent, SCRIPT_EXECUTOR_PATH, new HttpEntity<>(jsonObjectMapper.writeValueAsBytes(request), headers),
            RapidRuntimePackageManagerService.SCRIPT_EXECUTOR_TECHNICAL_NAME);
        // The executor's JSON answer is expected to match `ScriptTestCaseRunResult`; any other
        // shape fails here with an IOException.
        return jsonObjectMapper.readValue(answer, ScriptTestCaseRunResult.class);
    }

    /**
     * Deploys the XSLT executor iFlow with the mapping on the agent's tenant and sends it the test
     * message with its headers; the mapped body, with the headers and properties given.
     */
    public ScriptTestCaseRunResult runXsltMapping(ScriptTestingRequest scriptTestingRequest, String organizationId, String userName) {
        Agent agent = getAgent(scriptTestingRequest.getAgentId(), organizationId);
        log.debug("{} runs an XSLT mapping on agent {}", userName, agent.getSystemId());
        IFlowModel xsltExecutor = rapidRuntimePackageManagerService.getXsltExecutorIFlowModel();
        // Every run redeploys the executor, built from its current bundled model with only the
        // mapping entry replaced by the script text, so concurrent runs on one agent share the
        // last deployed mapping.
        rapidRuntimePackageManagerService.deployXsltExecutorIFlow(agent, IFlowModel.create(xsltExecutor.getTechnicalName(),
            withEntry(xsltExecutor.getBundledModel(), XSLT_EXECUTOR_MAPPING, scriptTestingRequest.getScript())));
        HttpHeaders headers = new HttpHeaders();
        // The request's headers are sent as HTTP headers; each one replaces any earlier value of
        // the same name.
        if (scriptTestingRequest.getHeaders() != null) {
            scriptTestingRequest.getHeaders().forEach(headers::set);
        }
        // A null body is sent as an empty one.
        String body = send(agent, XSLT_EXECUTOR_PATH, new HttpEntity<>(StringUtils.defaultString(scriptTestingRequest.getBody())
            .getBytes(StandardCharsets.UTF_8), headers), RapidRuntimePackageManagerService.XSLT_EXECUTOR_TECHNICAL_NAME);
        // The mapping only changes the body; the headers and properties in the result are those of
        // the request, unchanged.
        return new ScriptTestCaseRunResult(body, scriptTestingRequest.getHeaders(), scriptTestingRequest.getProperties());
    }

    /**
     * Adds the script (Groovy) or mapping (XSLT) to the integration flow of the tracked object and
     * uploads the flow; a resource of that name must not exist yet.
     */
    public void createNewScript(ScriptCreateRequest scriptCreateRequest, String organizationId) {
        TrackedObject iflow = getIFlow(scriptCreateRequest.getTrackedObjectId(), organizationId);
        Agent agent = getAgent(iflow.getAgentId(), organizationId);
        byte[] bundledModel = downloadIFlow(agent, iflow);
        // XSLT goes to the mapping folder and every other script type to the script folder, so
        // "Map.xsl" of type XSLT becomes src/main/resources/mapping/Map.xsl.
        String path = (ScriptType.XSLT.equals(scriptCreateRequest.getScriptType()) ? MAPPING_FOLDER : SCRIPT_FOLDER) + scriptCreateRequest.getScriptName();
        // The archive is read once for this check and again inside `withEntry`.
        if (entries(bundledModel).containsKey(path)) {
            throw new ApplicationException(String.format("Integration flow %s already has %s", iflow.getName(), path));
        }
        // The whole archive is uploaded again, with every other entry's bytes unchanged.
        cpiClientsDecorator.createOrUpdateIFlow(agent, iflow, withEntry(bundledModel, path, scriptCreateRequest.getScript()));
    }

    /**
     * Replaces a script or mapping of the integration flow of the tracked object and uploads the flow.
     */
    public void uploadIFlow(ScriptUpdateRequest scriptUpdateRequest, String organizationId) {
        TrackedObject iflow = getIFlow(scriptUpdateRequest.getTrackedObjectId(), organizationId);
        Agent agent = getAgent(iflow.getAgentId(), organizationId);
        byte[] bundledModel = downloadIFlow(agent, iflow);
        Map<String, byte[]> entries = entries(bundledModel);
        // The script folder is looked at first, so a name present in both folders updates the
        // script, not the mapping.
        String path = List.of(SCRIPT_FOLDER, MAPPING_FOLDER).stream().map(folder -> folder + scriptUpdateRequest.getScriptName())
            .filter(entries::containsKey).findFirst()
            .orElseThrow(() -> new ApplicationException(String.format("Integration flow %s has no script %s", iflow.getName(),
                scriptUpdateRequest.getScriptName())));
        cpiClientsDecorator.createOrUpdateIFlow(agent, iflow, withEntry(bundledModel, path, scriptUpdateRequest.getScript()));
    }

    /**
     * The recorded messages of the integration flow traced at the step (model step id) of the script.
     */
    public List<Message> searchMessagesRelatedToScript(SearchMessagesRelatedToScriptRequest request, String organizationId) {
        // Both values are needed because messages are first picked by step and then narrowed to
        // the flow.
        if (StringUtils.isAnyBlank(request.getIflowTechnicalName(), request.getModelStepId())) {
            throw new ApplicationException("The integration flow and the step of the script must be given");
        }
        // A text search on the stored additional data narrows the candidates; the filter then
        // checks both values on the deserialized data, so a fragment that matched elsewhere in the
        // text is dropped.
        return messageDao.selectByAdditionalDataFragment(organizationId, "\"modelStepId\":\"" + request.getModelStepId() + "\"").stream()
            .filter(message -> request.getIflowTechnicalName().equals(message.getDeserializedAdditionalData().getIflowTechnicalName())
                && request.getModelStepId().equals(message.getDeserializedAdditionalData().getModelStepId()))
            .toList();
    }

    /**
     * The recorded message as the script's input (body, headers and exchange properties traced at its
     * step) and, as the expected result, the message traced at the next step of the same run.
     */
    public ScriptTestingData buildScriptTestingData(String messageId, String organizationId) {
        // Looked up within the organization, so a message of another organization reads as not
        // found.
        Message message = messageDao.selectByIdAndOrganizationId(messageId, organizationId);
        if (message == null) {
            throw new ObjectNotFoundException(String.format("Message %s not found", messageId));
        }
        ScriptTestingData scriptTestingData = new ScriptTestingData();
        scriptTestingData.setBody(payload(message, organizationId));
        scriptTestingData.setHeaders(traceProperties(message, PropertyType.TRACE_MESSAGE_HEADER));
        scriptTestingData.setProperties(traceProperties(message, PropertyType.TRACE_EXCHANGE_PROPERTY));
        Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
        // Without a processing log id and a child count, the next step can't be located and the
        // expected fields stay null.
        if (additionalData.getMessageProcessingLogId() != null && additionalData.getChildCount() != null) {
            messageDao.selectByAdditionalDataFragment(organizationId, "\"messageProcessingLogId\":\"" + additionalData.getMessageProcessingLogId() + "\"")
                .stream()
                .filter(next -> Objects.equals(additionalData.getRunId(), next.getDeserializedAdditionalData().getRunId())
                    && Objects.equals(additionalData.getChildCount() + 1, next.getDeserializedAdditionalData().getChildCount()))
                .findFirst()
                .ifPresent(next -> {
                    scriptTestingData.setExpectedBody(payload(next, organizationId));
                    scriptTestingData.setExpectedHeaders(traceProperties(next, PropertyType.TRACE_MESSAGE_HEADER));
                    scriptTestingData.setExpectedProperties(traceProperties(next, PropertyType.TRACE_EXCHANGE_PROPERTY));
                });
        }
        return scriptTestingData;
    }

    /**
     * The differences of the actual body (as the file type, identified from the expected body when not
     * given), headers and properties from the expected ones.
     */
    public ComparisonResult compareResults(ComparisonRequest comparisonRequest, String organizationId) {
        // Both bodies are compared as UTF-8 bytes; a null expected or actual body throws here.
        byte[] expectedBody = comparisonRequest.getExpectedBody().getBytes(StandardCharsets.UTF_8);
        // The type is guessed only from the expected body, so both sides are diffed as that type.
        FileType fileType = comparisonRequest.getFileType() != null ? comparisonRequest.getFileType() : DocumentHelper.identifyFileType(expectedBody);
        // The report is built with default `ComparisonParameters` and no further options.
        DiffReport bodyDifferences = diffHelper.compareAndBuildReport(expectedBody, comparisonRequest.getActualBody().getBytes(StandardCharsets.UTF_8),
            fileType, null, new ComparisonParameters(), null);
        return new ComparisonResult(bodyDifferences,
            differences("Header", comparisonRequest.getExpectedHeaders(), comparisonRequest.getActualHeaders()),
            differences("Property", comparisonRequest.getExpectedProperties(), comparisonRequest.getActualProperties()));
    }

    /**
     * The differences of the result of a run from the result the script test case expects.
     */
    public ComparisonResult compareResults(String scriptTestCaseId, ScriptTestCaseRunResult scriptTestCaseRunResult) {
        ScriptTestCase scriptTestCase = getScriptTestCase(scriptTestCaseId);
        ScriptTestCaseRunResult expectedResult = scriptTestCase.getDeserializedAdditionalData().getExpectedResult();
        ComparisonRequest comparisonRequest = new ComparisonRequest();
        // A test case without an expected result leaves the expected side empty.
        if (expectedResult != null) {
            comparisonRequest.setExpectedBody(expectedResult.getBody());
            comparisonRequest.setExpectedHeaders(expectedResult.getHeaders());
            comparisonRequest.setExpectedProperties(expectedResult.getProperties());
        }
        comparisonRequest.setActualBody(scriptTestCaseRunResult.getBody());
        comparisonRequest.setActualHeaders(scriptTestCaseRunResult.getHeaders());
        comparisonRequest.setActualProperties(scriptTestCaseRunResult.getProperties());
        // The organization isn't needed to compare, so null is passed.
        return compareResults(comparisonRequest, null);
    }

    public List<ScriptTestCase> getScriptTestCases(String trackedObjectGroupId) {
        return scriptTestCaseDao.getByTrackedObjectGroupId(trackedObjectGroupId, false);
    }

    /**
     * Creates the test case (request without id) or updates the one with the id.
     */
    public ScriptTestCase saveScriptTestCase(SaveScriptTestCaseRequest request) {
        // Whitespace-only values count as missing.
        if (StringUtils.isAnyBlank(request.getName(), request.getTrackedObjectGroupId())) {
            throw new ApplicationException("A script test case needs a name and a tracked object group");
        }
        // An unknown id throws `ObjectNotFoundException` before anything is changed; no id means a
        // new test case.
        ScriptTestCase scriptTestCase = request.getId() == null ? new ScriptTestCase() : getScriptTestCase(request.getId());
        scriptTestCase.setName(request.getName());
        scriptTestCase.setTrackedObjectGroupId(request.getTrackedObjectGroupId());
        scriptTestCase.setFunctionHash(request.getFunctionHash());
        scriptTestCase.getDeserializedAdditionalData().setArguments(request.getArguments());
        scriptTestCase.getDeserializedAdditionalData().setExpectedResult(request.getExpectedResult());
        // The additional data must be serialized after the setters above, or the stored row keeps
        // the old arguments and expected result.
        scriptTestCase.serializeAdditionalData();
        if (request.getId() == null) {
            scriptTestCaseDao.insert(scriptTestCase, false);
        } else {
            scriptTestCaseDao.update(scriptTestCase, false);
        }
        return scriptTestCase;
    }

    public void deleteScriptTestCase(String id) {
        // The DAO returns the number of rows deleted; zero means the id didn't exist.
        if (scriptTestCaseDao.deleteById(id, false) == 0) {
            throw new ObjectNotFoundException(String.format("Script test case %s not found", id));
        }
    }

    private ScriptTestCase getScriptTestCase(String id) {
        ScriptTestCase scriptTestCase = scriptTestCaseDao.getById(id, false);
        if (scriptTestCase == null) {
            throw new ObjectNotFoundException(String.format("Script test case %s not found", id));
        }
        return scriptTestCase;
    }

    private Agent getAgent(String agentId, String organizationId) {
        // A null id is refused without querying.
        Agent agent = agentId == null ? null : agentDao.getByIdAndOrganizationId(agentId, organizationId);
        if (agent == null) {
            throw new ObjectNotFoundException(String.format("Agent %s not found", agentId));
        }
        return agent;
    }

    private TrackedObject getIFlow(String trackedObjectId, String organizationId) {
        TrackedObject trackedObject = trackedObjectDao.getByIdAndOrganizationId(trackedObjectId, organizationId, false);
        // A tracked object of any other type is reported as not found, the same as a missing one.
        if (trackedObject == null || !TrackedObjectType.CPI_IFLOW.equals(trackedObject.getObjectType())) {
            throw new ObjectNotFoundException(String.format("Integration flow %s not found", trackedObjectId));
        }
        return trackedObject;
    }

    private byte[] downloadIFlow(Agent agent, TrackedObject iflow) {
        // The flow is fetched by its external id, or by its name when that is blank, within the
        // package recorded in its additional data.
        return cpiIntegrationFlowClient.downloadIFlow(requestContextCreationService.createRequestContext(agent),
            iflow.getDeserializedAdditionalData().getPackageExternalId(), StringUtils.defaultIfBlank(iflow.getExternalId(), iflow.getName()));
    }

    /**
     * Posts to the Rapid Runtime iFlow at the path of the agent's runtime; its answer. A missing iFlow
     * and a failed run are told as such.
     */
    private String send(Agent agent, String path, HttpEntity<byte[]> request, String iflowName) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        try {
            // The target URL is the agent's runtime base URL from `IflmapUrlResolver` plus the
            // executor path; the body of the answer is returned as text.
            return httpMessageSender.sendMessage(requestContext, IflmapUrlResolver.resolveIflmapUrl(null, null, agent) + path, HttpMethod.POST, request)
                .getBody();
        } catch (HttpStatusCodeException ex) {
            // Only an HTTP error status is translated here; connection failures and other
            // exceptions pass through unchanged.
            if (ex.getStatusCode().isSameCodeAs(HttpStatus.NOT_FOUND)) {
                throw new ApplicationException(String.format("The %s iFlow isn't deployed on agent %s", iflowName, agent.getSystemId()),
                    "Deploy it from the Groovy IDE first");
            }
            throw new ApplicationException(String.format("The run on agent %s failed: %s", agent.getSystemId(), ex.getResponseBodyAsString()));
        }
    }

    private String payload(Message message, String organizationId) {
        // A message without a stored payload gives a null body.
        return message.getPayloadId() == null ? null
            : blobStoreService.getBlobStoreEntryWithStringifiedPayload(message.getPayloadId(), organizationId).getStringifiedPayload();
    }

    private static Map<String, String> traceProperties(Message message, PropertyType propertyType) {
        Map<String, String> properties = new LinkedHashMap<>();
        // The trace properties are kept as one serialized list holding both kinds; only those of
        // the requested kind are kept, and a later duplicate name overwrites an earlier one.
        for (RunStepProperty property : Message.AdditionalData.deserializeTraceMessageProperties(
            message.getDeserializedAdditionalData().getSerializedTraceMessageProperties())) {
            if (propertyType.equals(property.getPropertyType())) {
                properties.put(property.getName(), property.getValue());
            }
        }
        return properties;
    }

    private static List<String> differences(String kind, Map<String, String> expected, Map<String, String> actual) {
        List<String> differences = new ArrayList<>();
        // The union of both key sets, sorted, so the differences always come out in name order;
        // expected {a=1, b=2} and actual {b=3, c=4} give a missing, b changed, c unexpected.
        TreeSet<String> names = new TreeSet<>(expected.keySet());
        names.addAll(actual.keySet());
        for (String name : names) {
            if (!actual.containsKey(name)) {
                differences.add(String.format("%s '%s' is missing (expected '%s')", kind, name, expected.get(name)));
            } else if (!expected.containsKey(name)) {
                differences.add(String.format("%s '%s' is not expected (actual '%s')", kind, name, actual.get(name)));
            } else if (!Objects.equals(expected.get(name), actual.get(name))) {
                differences.add(String.format("%s '%s': expected '%s', actual '%s'", kind, name, expected.get(name), actual.get(name)));
            }
        }
        return differences;
    }

    private static Map<String, byte[]> entries(byte[] zip) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = zipIn.getNextEntry(); entry != null; entry = zipIn.getNextEntry()) {
                // `readAllBytes` reads only up to the end of the current entry, so each value is
                // one entry's content.
                entries.put(entry.getName(), zipIn.readAllBytes());
            }
        } catch (IOException ex) {
            throw new ApplicationException("The integration flow archive can't be read", ex);
        }
        return entries;
    }

    /**
     * The archive with the entry at the path set to the text (added when it has none).
     */
    private static byte[] withEntry(byte[] zip, String path, String text) {
        Map<String, byte[]> entries = entries(zip);
        // Replaces the entry's bytes in place, keeping its position, or appends it at the end when
        // the path is new; null text gives an empty entry.
        entries.put(path, StringUtils.defaultString(text).getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory, so the bytes are complete only
        // after the try block.
        try (ZipOutputStream zipOut = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                // Entries are rewritten with just their names; the timestamps and other entry
                // metadata of the downloaded archive are not carried over.
                zipOut.putNextEntry(new ZipEntry(entry.getKey()));
                zipOut.write(entry.getValue());
            }
        } catch (IOException ex) {
            throw new ApplicationException("The integration flow archive can't be written", ex);
        }
        return bytes.toByteArray();
    }
}
