/*
 * Runs the PI-to-CPI migration services inside the application over rows written with
 * JdbcTemplate: agents, an ICO and, in some tests, PI repository objects whose XML sits in
 * blob_store_entry and whose parent-child links sit in a link table. Migration tests keep one
 * order: register a MigrationCheckProcessContext with MigrationProcessManager, prepare its preview
 * through MigrationService, then call migrate, which registers a MigrationProcessContext naming
 * the check's request id, uploads the iFlows built from that preview and returns the uploaded zip
 * bundle, whose entries iflw and entry read by name suffix. Two tests use only the HTTP routes or
 * the XSLT service.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.process;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.facade.CpiClientsDecoratorFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.dto.XsltMode;
import com.garravan.irt.devops.pitocpimigration.dto.request.BuildReceiverDeterminationXsltRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.MigrationPostProcessingData;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationPreview;
import com.garravan.irt.devops.pitocpimigration.exception.DuplicatedOrderNumberException;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.IFlowMigrationData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.execution.MigrationPostProcessingService;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.execution.MigrationService;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.execution.MigrationSettingsService;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.execution.OperationMappingMigrationService;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.execution.ReceiverDeterminationXsltService;
import com.garravan.integration.directory.dto.PrefixNamespaceMapping;
import com.garravan.integration.standin.CpiSystemState;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The PI integrated configuration of the PI stand-in (stubs/.../systems.json) checked and migrated
 * into the CPI stand-in's package IrtDemo. The routes refuse without a licence; the other tests
 * start behind that check.
 */
class PiToCpiMigrationTest extends AbstractApplicationTest {

    /**
     * The tracked ICO's name, its fields separated by bars, holding the sender component, the
     * interface and its namespace; BS_DEMO_SENDER reappears as the sender in the previewed BPMN.
     */
    static final String ICO_NAME = "|BS_DEMO_SENDER|SI_Order_Out|urn:garravan.com:irt:demo||";

    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    MigrationService migrationService;
    /**
     * Every check and migration context below is registered here before a service receives it.
     */
    @Autowired
    MigrationProcessManager migrationProcessManager;
    @Autowired
    ReceiverDeterminationXsltService receiverDeterminationXsltService;
    @Autowired
    AgentDao agentDao;
    @Autowired
    CpiClientsDecoratorFacade cpiClientsDecoratorFacade;
    @Autowired
    OperationMappingMigrationService operationMappingMigrationService;
    @Autowired
    TrackedObjectDao trackedObjectDao;
    @Autowired
    RequestContextCreationService requestContextCreationService;
    @Autowired
    MigrationSettingsService migrationSettingsService;
    @Autowired
    MigrationPostProcessingService migrationPostProcessingService;

    /**
     * Writes an agent for the given platform, reached over HTTP on the local host at the given
     * port; the system id joins the platform to the agent id, which keeps it distinct per agent,
     * and the additional data names a Cloud Foundry platform type.
     */
    String insertAgent(String org, String platform, int port) {
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO agent (id, organization_id, system_id, platform, protocol, host, port, username, additional_data)"
            + " VALUES (?, ?, ?, ?, 'HTTP', '127.0.0.1', ?, 'user', '{\"cloudPlatformType\":\"CLOUD_FOUNDRY\"}')", id, org, platform + "-" + id, platform, port);
        return id;
    }

    /**
     * Writes an undeleted integration directory ICO row on the PI agent under ICO_NAME with a
     * random group id; checkRequest sends the returned id as the PI integration object.
     */
    String insertIco(String org, String piAgentId) {
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO tracked_object (id, organization_id, agent_id, group_id, name, object_type, registry_type, deleted)"
            + " VALUES (?, ?, ?, ?, ?, 'ICO', 'INTEGRATION_DIRECTORY', FALSE)", id, org, piAgentId, UUID.randomUUID().toString(), ICO_NAME);
        return id;
    }

    /**
     * Builds an initial check of one inbound iFlow into package IrtDemo by superUser. The
     * technical name gets eight random characters so every check yields its own iFlow name; the
     * route refuses a request without any iFlow entry, as checkIsRefusedWithoutLicence shows. On
     * upload the Mig_ prefix is prepended to that name, as migrate expects.
     */
    MigrationCheckRequest checkRequest(String org, String icoId, String cpiAgentId) {
        MigrationCheckRequest request = new MigrationCheckRequest();
        request.setOrganizationId(org);
        request.setCurrentUserName("superUser");
        request.setCurrentUserTechnicalId("superUser");
        request.setPiIntegrationObjectId(icoId);
        request.setCpiAgentId(cpiAgentId);
        request.setPackageName("IrtDemo");
        request.setIflowTechnicalNamePrefix("Mig_");
        request.setIflowDisplayedNamePrefix("Migrated ");
        request.setInitialCheck(true);
        IFlowMigrationData iflow = new IFlowMigrationData();
        iflow.setIflowTechnicalName("Order_" + UUID.randomUUID().toString().substring(0, 8));
        iflow.setIflowDisplayedName("Order");
        request.getInboundIflowMigrationDataList().add(iflow);
        return request;
    }

    /**
     * The check's previewed iFlow uploaded into package IrtDemo, as the migration route does; the
     * migration and the uploaded bundle.
     */
    Pair<MigrationProcessContext, byte[]> migrate(String org, String cpiAgentId, MigrationCheckProcessContext check) throws Exception {
        // The request names only organization, target agent, package and the check's request id;
        // that id is what ties this migration to the preview prepared earlier.
        MigrationRequest migrationRequest = new MigrationRequest();
        migrationRequest.setOrganizationId(org);
        migrationRequest.setCpiAgentId(cpiAgentId);
        migrationRequest.setPackageName("IrtDemo");
        migrationRequest.setCheckProcessId(check.getRequestId());
        MigrationProcessContext migration = new MigrationProcessContext(UUID.randomUUID().toString(), org, migrationRequest);
        // The target agent and its IrtDemo package are set on the context before it is registered
        // and the iFlows are built.
        migration.setTargetAgent(agentDao.getById(cpiAgentId));
        migration.setIntegrationPackage(cpiClientsDecoratorFacade.getIntegrationPackageByTechnicalName(migration.getTargetAgent(), "IrtDemo"));
        // Registration precedes the build; registering the same context a second time is refused,
        // as the last step of integratedConfigurationIsCheckedPreviewedAndMigratedIntoANewIFlow
        // shows.
        migrationProcessManager.registerMigrationProcessContext(migration);

        // Each iFlow built from the preview is uploaded under this migration's request id.
        for (MigrationService.IFlowToUpload iflow : migrationService.buildIFlowsFromPreview(migration)) {
            migrationService.uploadIFlow(iflow, migration.getRequestId());
        }

        // Worked example: a check iFlow named Order_1a2b3c4d must come out as Mig_Order_1a2b3c4d,
        // and as the only migrated iFlow.
        String technicalName = "Mig_" + check.getMigrationCheckRequest().getFirstIflowMigrationData().getIflowTechnicalName();
        assertThat(migration.getMigratedIflows()).containsExactly(technicalName);
        // The returned bundle is the designtime artifact content held for the target agent's
        // request context, read back under that technical name, so tests inspect what was uploaded
        // rather than what was built.
        return Pair.of(migration,
            CpiSystemState.of(requestContextCreationService.createRequestContext(migration.getTargetAgent())).getDesigntimeArtifact(technicalName).getContent());
    }

    /**
     * A repository object of the PI agent as it is tracked: its PI XML (key with the object id,
     * links, content) as payload, linked to its parent.
     */
    String insertPiObject(String org, String piAgentId, String type, String name, String oid, String parentId, String lnks, String content) {
        // One id serves as the tracked object id, its group id and the id of the blob holding its
        // payload.
        String id = UUID.randomUUID().toString();
        // The key carries the type and oid that links of other objects refer to, with name and
        // namespace as its elements; the component caption SC_DEMO 1.0 shows up as the folder
        // SC_DEMO_1.0 in the resource paths the tests expect.
        String payload = "<p1:xiObj xmlns:p1=\"urn:sap-com:xi\"><p1:idInfo VID=\"1\"><p1:vc swcGuid=\"swc1\" caption=\"SC_DEMO 1.0\"><p1:clCxt consider=\"N\"/></p1:vc>"
            + "<p1:key typeID=\"" + type + "\" oid=\"" + oid + "\"><p1:elem>" + name + "</p1:elem><p1:elem>urn:garravan.com:irt:demo</p1:elem></p1:key></p1:idInfo>"
            + "<p1:generic><p1:admInf><p1:modifAt>2024-01-01</p1:modifAt><p1:owner>dev</p1:owner></p1:admInf><p1:lnks>" + lnks + "</p1:lnks></p1:generic>"
            + "<p1:content>" + content + "</p1:content></p1:xiObj>";
        // The payload is stored uncompressed.
        jdbc.update("INSERT INTO blob_store_entry (id, organization_id, payload, payload_size, compressed) VALUES (?, ?, ?, 1, FALSE)",
            id, org, payload.getBytes(StandardCharsets.UTF_8));
        // The tracked name is name|namespace, the form the assertions expect for source PI
        // objects; the oid becomes the external id, and the component fields match the payload's
        // swcGuid and caption.
        jdbc.update("INSERT INTO tracked_object (id, organization_id, agent_id, group_id, name, object_type, registry_type, external_id, swc_id, swc_name, deleted, payload_id)"
            + " VALUES (?, ?, ?, ?, ?, ?, 'REPOSITORY', ?, 'swc1', 'SC_DEMO 1.0', FALSE, ?)", id, org, piAgentId, id, name + "|urn:garravan.com:irt:demo", type, oid, id);
        // An object with a parent is linked as its child, so it is reached from the object that
        // uses it; top-level objects such as the operation mapping pass null.
        if (parentId != null) {
            jdbc.update("INSERT INTO tracked_object_to_tracked_object_link (parent_id, child_id) VALUES (?, ?)", parentId, id);
        }
        return id;
    }

    /**
     * One link role: the role name, its position kpos, and the linked object's key by type, oid
     * and name in the demo namespace. Several links of one role are told apart by kpos, numbered
     * 0, 1, 2 in the order the tests give them.
     */
    static String link(String role, int kpos, String type, String oid, String name) {
        return "<p1:lnkRole role=\"" + role + "\" kpos=\"" + kpos + "\"><p1:lnk><p1:key typeID=\"" + type + "\" oid=\"" + oid + "\"><p1:elem>" + name
            + "</p1:elem><p1:elem>urn:garravan.com:irt:demo</p1:elem></p1:key></p1:lnk></p1:lnkRole>";
    }

    /**
     * The operation mapping OM_Order as tracked on the PI agent: it runs MM_Order, whose local
     * function toUpper maps the Country of MT_Order (of data type DT_Order), and MM_Broken, whose
     * message type MT_Gone is not tracked; its id.
     */
    String insertOperationMapping(String org, String piAgentId) {
        // Two request transformations: MM_Order at position 0 and MM_Broken at position 1.
        String om = insertPiObject(org, piAgentId, "OPERATION_MAPPING", "OM_Order", "om1", null,
            link("REQUEST_TRAFO", 0, "XI_TRAFO", "mm1", "MM_Order") + link("REQUEST_TRAFO", 1, "XI_TRAFO", "mm2", "MM_Broken"), "");
        // A graphical mapping with one target field: Country of MT_Order is set from the source
        // Country through the function toUpper of the user namespace, whose single argument value
        // and implementation are kept in the library storage. The migrated mapping is expected to
        // rename that namespace MM_Order_udf and carry the body as a Groovy script.
        String mappingTool = "<mappingtool><project><transformation><brick type=\"Dst\" path=\"/ns0:MT_Order/Country\"><arg><brick type=\"Func\" fname=\"toUpper\""
            + " fns=\"usernamespace\"><arg pin=\"0\"><brick type=\"Src\" path=\"/ns0:MT_Order/Country\"/></arg></brick></arg></brick></transformation>"
            + "<libstorage><entry name=\"usernamespace\"><functionstorage><imports>import java.util.*;</imports><usedjars/><functionmodel name=\"toUpper\">"
            + "<argument name=\"value\" type=\"0\"/><implementation>return value.toUpperCase();</implementation></functionmodel></functionstorage></entry></libstorage>"
            + "</project></mappingtool>";
        // MM_Order maps MT_Order onto itself, both links pointing at oid mt1, and is the operation
        // mapping's child.
        String mm = insertPiObject(org, piAgentId, "MESSAGE_MAPPING", "MM_Order", "mm1", om, link("SOURCE_IFR_MESS", 0, "ifmmessage", "mt1", "MT_Order")
            + link("TARGET_IFR_MESS", 0, "ifmmessage", "mt1", "MT_Order"), "<p1:XiTrafo><p1:MetaData>" + mappingTool + "</p1:MetaData></p1:XiTrafo>");
        // MM_Broken's source link points at oid mt9, which no row carries, so the preview logs a
        // MissingLinkException for it.
        insertPiObject(org, piAgentId, "MESSAGE_MAPPING", "MM_Broken", "mm2", om, link("SOURCE_IFR_MESS", 0, "ifmmessage", "mt9", "MT_Gone"),
            "<p1:XiTrafo><p1:MetaData>" + mappingTool + "</p1:MetaData></p1:XiTrafo>");
        // The message type links to DT_Order by oid dt1 and is MM_Order's child.
        String mt = insertPiObject(org, piAgentId, "MESSAGE_TYPE", "MT_Order", "mt1", mm, link("", 0, "ifmtypedef", "dt1", "DT_Order"), "");
        // The data type's content is a schema whose complex type holds the Country element; the
        // generated MT_Order WSDL refers to this type.
        insertPiObject(org, piAgentId, "DATA_TYPE", "DT_Order", "dt1", mt, "", "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
            + " targetNamespace=\"urn:garravan.com:irt:demo\"><xsd:complexType name=\"DT_Order\"><xsd:sequence><xsd:element name=\"Country\" type=\"xsd:string\"/>"
            + "</xsd:sequence></xsd:complexType></xsd:schema>");
        return om;
    }

    /**
     * The ICO's operation mapping OM_Order: MM_Order is converted into the iFlow with the function
     * as a Groovy script, MM_Broken's missing link is logged. Embedded into that iFlow, the
     * operation mapping brings the converted mapping too.
     */
    @Test
    void messageMappingOfTheOperationMappingIsConvertedIntoTheMigratedIFlow() throws Exception {
        // A new organization per test, so the rows below never meet another test's.
        String org = newOrganization();
        String cpiAgentId = insertAgent(org, "CPI", 18991);
        String piAgentId = insertAgent(org, "PRO", 18992);
        String om = insertOperationMapping(org, piAgentId);
        MigrationCheckRequest request = checkRequest(org, insertIco(org, piAgentId), cpiAgentId);
        MigrationCheckProcessContext check = new MigrationCheckProcessContext(UUID.randomUUID().toString(), org, request);
        // The check context is registered before its preview is prepared.
        migrationProcessManager.registerMigrationCheckProcessContext(check);

        MigrationPreview preview = migrationService.prepareMigrationPreview(check, false).getMigrationPreview();

        // MM_Broken's missing link is logged instead of failing the preview, and no message
        // reports any other object as not found.
        assertThat(preview.getMigrationLogData().getMessages()).extracting(MigrationLogData.Message::getText).anyMatch(text -> text.startsWith(
            "MissingLinkException: Linked Message Type object (name = 'MT_Gone|urn:garravan.com:irt:demo', id = 'mt9') used in the message mapping 'MM_Broken|"));
        assertThat(preview.getMigrationLogData().getMessages()).extracting(MigrationLogData.Message::getText).noneMatch(text -> text.startsWith("Can't find"));
        // Exactly one resource ends in MT_Order.wsdl, and it names MT_Order as its source PI
        // object.
        assertThat(preview.getCpiResources()).filteredOn(cpiResource -> cpiResource.getKey().getName().endsWith("MT_Order.wsdl"))
            .extracting(cpiResource -> cpiResource.getSourcePiObject().getName()).containsExactly("MT_Order|urn:garravan.com:irt:demo");
        byte[] bundle = migrate(org, cpiAgentId, check).getRight();
        // The iFlow references the converted mapping by its path and still names MM_Broken, whose
        // mapping file is absent.
        assertThat(iflw(bundle)).contains("dir://mmap/src/main/resources/mapping/MM_Order.mmap", "MM_Broken");
        // In the converted mapping the function namespace is renamed after the mapping with a _udf
        // suffix, and the mapping references the WSDL by name and folder and the Groovy script by
        // name; the folder is the caption with its blank as underscore, then the namespace with
        // colons as underscores.
        assertThat(entry(bundle, "src/main/resources/mapping/MM_Order.mmap")).contains("<brick type=\"Func\" fname=\"toUpper\" fns=\"MM_Order_udf\">",
            "<elem>MT_Order.wsdl</elem><elem>src/main/resources/wsdl/SC_DEMO_1.0/urn_garravan.com_irt_demo</elem>", "<elem>MM_Order_udf.groovy</elem>");
        // The function becomes a Groovy method taking the argument and a MappingContext named
        // container, with the stored implementation as its body.
        assertThat(entry(bundle, "src/main/resources/script/MM_Order_udf.groovy"))
            .contains("def String toUpper(String value, MappingContext container) {\nreturn value.toUpperCase();\n}");
        // The WSDL declares MT_Order with the type DT_Order and a message part of that element.
        assertThat(entry(bundle, "src/main/resources/wsdl/SC_DEMO_1.0/urn_garravan.com_irt_demo/MT_Order.wsdl"))
            .contains("<xsd:element name=\"MT_Order\" type=\"p1:DT_Order\"", "<wsdl:part name=\"MT_Order\" element=\"p1:MT_Order\"");
        assertThat(entry(bundle, "src/main/resources/mapping/MM_Broken.mmap")).isNull();

        // the operation mapping embedded into the migrated iFlow as it is tracked brings the converted mapping along
        OperationMappingMigrationCheckRequest embedRequest = new OperationMappingMigrationCheckRequest();
        embedRequest.setOperationMappingId(om);
        embedRequest.setIflowTrackedObjectId(UUID.randomUUID().toString());
        jdbc.update("INSERT INTO blob_store_entry (id, organization_id, payload, payload_size, compressed) VALUES (?, ?, ?, 1, FALSE)",
            embedRequest.getIflowTrackedObjectId(), org, bundle);
        jdbc.update("INSERT INTO tracked_object (id, organization_id, agent_id, group_id, name, object_type, registry_type, deleted, payload_id)"
            + " VALUES (?, ?, ?, ?, 'Flow', 'CPI_IFLOW', 'CLOUD_INTEGRATION', FALSE, ?)", embedRequest.getIflowTrackedObjectId(), org, cpiAgentId,
            UUID.randomUUID().toString(), embedRequest.getIflowTrackedObjectId());
        OperationMappingMigrationCheckProcessContext embedCheck = new OperationMappingMigrationCheckProcessContext(UUID.randomUUID().toString(), org, embedRequest);
        migrationProcessManager.registerOperationMappingMigrationCheckProcessContext(embedCheck);
        // The operation mapping preview already lists the mapping converted by the first
        // migration.
        operationMappingMigrationService.prepareOperationMappingMigrationPreview(embedCheck, false);
        assertThat(embedCheck.getOperationMappingMigrationPreview().getCpiResources()).extracting(cpiResource -> cpiResource.getKey().getName()).contains("MM_Order.mmap");
        OperationMappingMigrationRequest embedMigrationRequest = new OperationMappingMigrationRequest();
        // The archive name is the embedding check's request id, which ties this build to that
        // preview.
        embedMigrationRequest.setArchiveName(embedCheck.getRequestId());
        OperationMappingMigrationProcessContext embedMigration = new OperationMappingMigrationProcessContext(UUID.randomUUID().toString(), org, embedMigrationRequest);
        // The iFlow tracked object is read back from the database and set on the context before
        // the build.
        embedMigration.setIflowTrackedObject(trackedObjectDao.getByIdAndOrganizationId(embedRequest.getIflowTrackedObjectId(), org, false));
        byte[] embedded = operationMappingMigrationService.buildIFlowFromPreview(embedMigration, false);
        assertThat(iflw(embedded)).contains("OM_Order");
        // The mapping inside the embedded bundle has the same text as the one the first migration
        // produced.
        assertThat(entry(embedded, "src/main/resources/mapping/MM_Order.mmap")).isEqualTo(entry(bundle, "src/main/resources/mapping/MM_Order.mmap"));
    }

    /**
     * OM_Order runs MM_Idoc over the IDoc ORDERS05, MM_Rfc over the RFC message BAPI_ORDER and
     * MM_Ext over the message OrderRequest of the WSDL external definition ED_Order: each converts
     * with its schema among the iFlow's resources, and every resource names its source PI object.
     */
    @Test
    void messageMappingsOverIDocsRfcMessagesAndExternalDefinitionsConvertWithTheirSchemas() throws Exception {
        String org = newOrganization();
        String cpiAgentId = insertAgent(org, "CPI", 18991);
        String piAgentId = insertAgent(org, "PRO", 18992);
        // Three request transformations at positions 0, 1 and 2, one per kind of message.
        String om = insertPiObject(org, piAgentId, "OPERATION_MAPPING", "OM_Order", "om1", null, link("REQUEST_TRAFO", 0, "XI_TRAFO", "mm1", "MM_Idoc")
            + link("REQUEST_TRAFO", 1, "XI_TRAFO", "mm2", "MM_Rfc") + link("REQUEST_TRAFO", 2, "XI_TRAFO", "mm3", "MM_Ext"), "");
        // Each message mapping has an empty transformation; only its schemas are under test.
        String mappingTool = "<p1:XiTrafo><p1:MetaData><mappingtool><project><transformation/></project></mappingtool></p1:MetaData></p1:XiTrafo>";
        // A one-element schema; the format argument becomes the element name.
        String schema = "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><xsd:element name=\"%s\"/></xsd:schema>";
        String idoc = link("SOURCE_IFR_MESS", 0, "idoc", "idoc1", "ORDERS05");
        // The message mapping is inserted first, as parent, then the IDoc as its child; replacing
        // SOURCE with TARGET copies the link into the target role, so each mapping reads and
        // writes the same message.
        insertPiObject(org, piAgentId, "IDOC", "ORDERS05", "idoc1", insertPiObject(org, piAgentId, "MESSAGE_MAPPING", "MM_Idoc", "mm1", om,
            idoc + idoc.replace("SOURCE", "TARGET"), mappingTool), "", String.format(schema, "ORDERS05"));
        String rfc = link("SOURCE_IFR_MESS", 0, "rfcmsg", "rfc1", "BAPI_ORDER");
        insertPiObject(org, piAgentId, "RFC_MESSAGE", "BAPI_ORDER", "rfc1", insertPiObject(org, piAgentId, "MESSAGE_MAPPING", "MM_Rfc", "mm2", om,
            rfc + rfc.replace("SOURCE", "TARGET"), mappingTool), "", String.format(schema, "BAPI_ORDER"));
        // Two extra key elements after the name and namespace select the message OrderRequest
        // inside the external definition.
        String ext = link("SOURCE_IFR_MESS", 0, "ifmextmes", "em1", "ED_Order").replace("</p1:key>",
            "<p1:elem>OrderRequest</p1:elem><p1:elem>urn:garravan.com:irt:demo</p1:elem></p1:key>");
        // The external definition's content wraps a WSDL whose types hold the element Order and
        // whose message OrderRequest has one part of that element.
        insertPiObject(org, piAgentId, "EXTERNAL_DEFINITION", "ED_Order", "ed1", insertPiObject(org, piAgentId, "MESSAGE_MAPPING", "MM_Ext", "mm3", om,
            ext + ext.replace("SOURCE", "TARGET"), mappingTool), "", "<p1:extdef><p1:xml><wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\""
            + " xmlns:p1=\"urn:garravan.com:irt:demo\"><wsdl:types>" + String.format(schema, "Order") + "</wsdl:types><wsdl:message name=\"OrderRequest\">"
            + "<wsdl:part name=\"Order\" element=\"p1:Order\"/></wsdl:message></wsdl:definitions></p1:xml></p1:extdef>");
        MigrationCheckRequest request = checkRequest(org, insertIco(org, piAgentId), cpiAgentId);
        MigrationCheckProcessContext check = new MigrationCheckProcessContext(UUID.randomUUID().toString(), org, request);
        migrationProcessManager.registerMigrationCheckProcessContext(check);

        MigrationPreview preview = migrationService.prepareMigrationPreview(check, false).getMigrationPreview();

        // None of the three conversions logs an exception.
        assertThat(preview.getMigrationLogData().getMessages()).extracting(MigrationLogData.Message::getText).noneMatch(text -> text.contains("Exception"));
        // Each schema resource names the IDoc, RFC message or external definition it came from.
        assertThat(preview.getCpiResources()).filteredOn(cpiResource -> cpiResource.getKey().getObjectType() == TrackedObjectType.SCHEMA)
            .extracting(cpiResource -> cpiResource.getSourcePiObject().getName()).containsExactlyInAnyOrder(
                "ORDERS05|urn:garravan.com:irt:demo", "BAPI_ORDER|urn:garravan.com:irt:demo", "ED_Order|urn:garravan.com:irt:demo");
        byte[] bundle = migrate(org, cpiAgentId, check).getRight();
        // Resource folder by kind: xsd for the IDoc and RFC schemas, wsdl for the external
        // definition, each below the component folder and the namespace folder.
        String path = "src/main/resources/%s/SC_DEMO_1.0/urn_garravan.com_irt_demo";
        assertThat(entry(bundle, "src/main/resources/mapping/MM_Idoc.mmap")).contains("<elem>ORDERS05.xsd</elem><elem>" + path.formatted("xsd") + "</elem>");
        assertThat(entry(bundle, path.formatted("xsd") + "/ORDERS05.xsd")).contains("name=\"ORDERS05\"");
        assertThat(entry(bundle, "src/main/resources/mapping/MM_Rfc.mmap")).contains("<elem>BAPI_ORDER.xsd</elem>");
        assertThat(entry(bundle, path.formatted("xsd") + "/BAPI_ORDER.xsd")).contains("name=\"BAPI_ORDER\"");
        // The external definition's mapping also names Order, the element of the OrderRequest
        // part.
        assertThat(entry(bundle, "src/main/resources/mapping/MM_Ext.mmap")).contains("<elem>ED_Order.wsdl</elem><elem>" + path.formatted("wsdl") + "</elem><elem>Order</elem>");
        assertThat(entry(bundle, path.formatted("wsdl") + "/ED_Order.wsdl")).contains("<wsdl:message name=\"OrderRequest\">");
    }

    /**
     * The CPI agent shares MM_Order.mmap and MT_Order's WSDL: the check request reuses the WSDL and
     * wants the mapping local, so the iFlow gets the shared WSDL and the converted mapping; the
     * preview lists the resources, which the post-processing gets; the migration's settings are stored.
     */
    @Test
    void resourceTheCheckRequestReusesIsTheSharedArtifactOfTheCpiAgent() throws Exception {
        String org = newOrganization();
        String cpiAgentId = insertAgent(org, "CPI", 18991);
        String piAgentId = insertAgent(org, "PRO", 18992);
        insertOperationMapping(org, piAgentId);
        // The WSDL's path below src/main/resources, the same path the first test finds the
        // converted WSDL under.
        String wsdlName = "wsdl/SC_DEMO_1.0/urn_garravan.com_irt_demo/MT_Order.wsdl";
        // Two shared artifacts tracked on the CPI agent, the mapping and the schema; each payload
        // wraps its own name so the bundle shows which content was taken.
        for (Pair<String, String> shared : List.of(Pair.of("SHARED_MAPPING", "MM_Order.mmap"), Pair.of("SHARED_SCHEMA", wsdlName))) {
            String id = UUID.randomUUID().toString();
            jdbc.update("INSERT INTO blob_store_entry (id, organization_id, payload, payload_size, compressed) VALUES (?, ?, ?, 1, FALSE)",
                id, org, ("<shared>" + shared.getRight() + "</shared>").getBytes(StandardCharsets.UTF_8));
            jdbc.update("INSERT INTO tracked_object (id, organization_id, agent_id, group_id, name, object_type, registry_type, deleted, payload_id)"
                + " VALUES (?, ?, ?, ?, ?, ?, 'CLOUD_INTEGRATION', FALSE, ?)", id, org, cpiAgentId, id, shared.getRight(), shared.getLeft(), id);
        }
        MigrationCheckRequest request = checkRequest(org, insertIco(org, piAgentId), cpiAgentId);
        // The mapping is requested as a local object, the schema in the resource's default mode.
        CpiResource localMapping = new CpiResource(new CpiResource.Key("MM_Order.mmap", TrackedObjectType.MAPPING));
        localMapping.setMode(CpiResource.Mode.CREATE_AS_LOCAL_OBJECT);
        request.setCpiResources(List.of(localMapping, new CpiResource(new CpiResource.Key(wsdlName, TrackedObjectType.SCHEMA))));
        MigrationCheckProcessContext check = new MigrationCheckProcessContext(UUID.randomUUID().toString(), org, request);
        migrationProcessManager.registerMigrationCheckProcessContext(check);

        MigrationPreview preview = migrationService.prepareMigrationPreview(check, false).getMigrationPreview();

        // Both resources are matched to the CPI agent's shared artifacts.
        assertThat(preview.getCpiResources()).filteredOn(cpiResource -> cpiResource.getSharedObject() != null)
            .extracting(cpiResource -> cpiResource.getKey().getName()).containsExactlyInAnyOrder("MM_Order.mmap", wsdlName);
        Pair<MigrationProcessContext, byte[]> migrated = migrate(org, cpiAgentId, check);
        // The schema in the bundle is the shared artifact's content, unchanged.
        assertThat(entry(migrated.getRight(), "src/main/resources/" + wsdlName)).isEqualTo("<shared>" + wsdlName + "</shared>");
        // The mapping, requested as local, is the converted one with toUpper rather than the
        // shared payload.
        assertThat(entry(migrated.getRight(), "src/main/resources/mapping/MM_Order.mmap")).contains("fname=\"toUpper\"");
        // The post-processing data travels as a header of the synchronization finished event built
        // for the migration, and must carry the preview's resources unchanged.
        MigrationPostProcessingData postProcessingData = (MigrationPostProcessingData) migrationPostProcessingService
            .preparePostSynchronizationRequestForMigrationProcessContext(migrated.getLeft()).getSynchronizationFinishedEventHeaders()
            .get(SynchronizationFinishedEvent.EventHeader.MIGRATION_POST_PROCESSING_DATA.name());
        assertThat(postProcessingData.getCpiResources()).isEqualTo(preview.getCpiResources());

        // Saving writes a blob of entry type MIGRATION_SETTINGS for the organization, holding the
        // check process id and package name as JSON.
        migrationSettingsService.saveMigrationSettings(migrated.getLeft(), false);
        assertThat(new String(jdbc.queryForObject("SELECT payload FROM blob_store_entry WHERE organization_id = ? AND entry_type = 'MIGRATION_SETTINGS'",
            byte[].class, org), StandardCharsets.UTF_8)).contains("\"checkProcessId\":\"" + check.getRequestId() + "\"", "\"packageName\":\"IrtDemo\"");
    }

    @Test
    void checkIsRefusedWithoutLicence() throws Exception {
        String org = newOrganization();
        // The ids name no rows; the process is expected to end on the licence error alone.
        MigrationCheckRequest request = checkRequest(org, "ico", "cpi");
        HttpHeaders headers = logInAsSuperUser();
        // The check route answers at once with a process id in data while the check keeps running.
        String processId = (String) restTemplate.exchange("/api/pi-to-cpi-migration/check", HttpMethod.POST, new HttpEntity<>(request, headers),
            new ParameterizedTypeReference<Map<String, Object>>() { }).getBody().get("data");

        Map<String, Object> process = null;
        // Polls the process route at most 100 times, 100 ms apart, about ten seconds in all,
        // stopping at the first answer that reports finished.
        for (int i = 0; i < 100 && (process == null || !Boolean.TRUE.equals(process.get("finished"))); i++) {
            Thread.sleep(100);
            process = (Map<String, Object>) restTemplate.exchange("/api/pi-to-cpi-migration/process/" + processId, HttpMethod.GET, new HttpEntity<>(headers),
                new ParameterizedTypeReference<Map<String, Object>>() { }).getBody().get("data");
        }
        // The process finished with a licence error and produced no preview.
        assertThat(process.get("finished")).isEqualTo(true);
        assertThat((String) process.get("errorMessage")).contains("license");
        assertThat(process.get("migrationPreview")).isNull();

        // A body without any iFlow entry is refused with a validation message.
        assertThat(restTemplate.exchange("/api/pi-to-cpi-migration/check", HttpMethod.POST, new HttpEntity<>(Map.of("piIntegrationObjectId", "ico"), headers),
                String.class).getBody())
            .contains("it must have at least one IFlowMigrationData object");
        // The operation mapping check in b2b mode is refused when its b2b request data is missing.
        assertThat(restTemplate.exchange("/api/pi-to-cpi-migration/operation-mapping/check", HttpMethod.POST,
                new HttpEntity<>(Map.of("operationMappingId", "om", "cpiAgentId", "cpi", "b2bMode", true), headers), String.class).getBody())
            .contains("b2bMigrationRequestData must be defined");
    }

    @Test
    void integratedConfigurationIsCheckedPreviewedAndMigratedIntoANewIFlow() throws Exception {
        String org = newOrganization();
        String cpiAgentId = insertAgent(org, "CPI", 18991);
        // The PI agent here is written only to own the ICO.
        MigrationCheckRequest request = checkRequest(org, insertIco(org, insertAgent(org, "PRO", 18992)), cpiAgentId);
        MigrationCheckProcessContext check = new MigrationCheckProcessContext(UUID.randomUUID().toString(), org, request);
        migrationProcessManager.registerMigrationCheckProcessContext(check);

        MigrationPreview preview = migrationService.prepareMigrationPreview(check, false).getMigrationPreview();

        // The BPMN of the first, and only, inbound iFlow preview.
        String bpmnXml = preview.getInboundIflowPreviewDataList().get(0).getBpmnXml();
        // The preview carries the sender, both receivers, their two routing conditions, the path
        // /demo/order and a URL ending in /us/orders.
        assertThat(bpmnXml).contains("BS_DEMO_SENDER", "BS_DEMO_DE", "BS_DEMO_US", "/ns0:Order/Country = 'DE'", "starts-with(/ns0:Order/Country, 'U')",
            "/demo/order", "http://127.0.0.1:18993/us/orders");
        // Receiver settings come in the order DE, US.
        assertThat(preview.getReceiverSettingsList()).extracting(ReceiverSettings::getName).containsExactly("BS_DEMO_DE", "BS_DEMO_US");
        assertThat(preview.getMigrationTemplatesDirectoryExistenceValidationResult().isValid()).isTrue();

        Pair<MigrationProcessContext, byte[]> migrated = migrate(org, cpiAgentId, check);
        MigrationProcessContext migration = migrated.getLeft();
        byte[] bundle = migrated.getRight();
        // The uploaded iFlow model equals the previewed BPMN exactly, so the upload changes
        // nothing in it.
        assertThat(iflw(bundle)).isEqualTo(bpmnXml);
        // A context still registered as active is refused a second registration.
        assertThatThrownBy(() -> migrationProcessManager.registerMigrationProcessContext(migration)).hasMessageContaining("already has active process");
    }

    @Test
    void receiverDeterminationXsltOrdersReceiversAndRefusesDuplicateOrderNumbers() throws Exception {
        BuildReceiverDeterminationXsltRequest request = new BuildReceiverDeterminationXsltRequest();
        // Extended mode; the list below gives the receivers out of order.
        request.setXsltMode(XsltMode.EXTENDED);
        // BS_DE shares order number 1 with BS_OFF, which is excluded, and this passes, while two
        // unexcluded receivers with one number are refused at the end, so excluded receivers
        // escape the duplicate check.
        request.setReceiverSettingsList(List.of(
            ReceiverSettings.builder().name("BS_US").orderNumber(2).conditions(Set.of("starts-with(/a, 'U')")).build(),
            ReceiverSettings.builder().name("BS_DE").orderNumber(1).serviceName("DE_SERVICE").conditions(Set.of("/a = 'DE'")).build(),
            ReceiverSettings.builder().name("BS_OFF").orderNumber(1).excluded(true).build()));

        String xslt = receiverDeterminationXsltService.buildReceiverDeterminationXslt(request, List.of());

        // BS_DE's condition is XML-escaped into the test attribute, and its Service element holds
        // the service name DE_SERVICE rather than the receiver name.
        assertThat(xslt).contains("<xsl:if test=\"/a = &apos;DE&apos;\"><Receiver><Party agency=\"\" scheme=\"\"></Party><Service>DE_SERVICE</Service>");
        // Receivers appear by order number: DE_SERVICE (1) before BS_US (2), although the list
        // names BS_US first.
        assertThat(xslt.indexOf("DE_SERVICE")).isLessThan(xslt.indexOf("BS_US"));
        // The excluded receiver is left out; the Receivers element uses the prefix ns0.
        assertThat(xslt).doesNotContain("BS_OFF").contains("ns0:Receivers");

        // with the scenario's own prefix ns0 the stylesheet still compiles and routes
        PrefixNamespaceMapping ns0 = new PrefixNamespaceMapping();
        ns0.setPrefix("ns0");
        ns0.setURI("urn:a");
        // One receiver whose condition uses ns0, the prefix the stylesheet also uses for its
        // Receivers element.
        request.setReceiverSettingsList(List.of(ReceiverSettings.builder().name("BS_DE").orderNumber(1).conditions(Set.of("/ns0:Order/Country = 'DE'")).build()));
        StringWriter receivers = new StringWriter();
        // The stylesheet is compiled and applied to an order with Country DE through the JAXP
        // transformer.
        TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(receiverDeterminationXsltService.buildReceiverDeterminationXslt(request, List.of(ns0)))))
            .transform(new StreamSource(new StringReader("<ns0:Order xmlns:ns0=\"urn:a\"><Country>DE</Country></ns0:Order>")), new StreamResult(receivers));
        // In the output ns0 is bound to the Receivers namespace, not the scenario's, and BS_DE,
        // having no service name, appears as its own service.
        assertThat(receivers.toString()).contains("Receivers xmlns:ns0=\"http://sap.com/xi/XI/System\"", "<Service>BS_DE</Service>");

        // Two receivers with order number 1 and neither excluded.
        request.setReceiverSettingsList(List.of(ReceiverSettings.builder().name("A").orderNumber(1).build(), ReceiverSettings.builder().name("B").orderNumber(1).build()));
        // The message lists the number and the clashing names in brackets.
        assertThatThrownBy(() -> receiverDeterminationXsltService.buildReceiverDeterminationXslt(request, List.of()))
            .isInstanceOf(DuplicatedOrderNumberException.class).hasMessageContaining("1 (A, B)");
    }

    /**
     * The bundle's iFlow model, found as the first entry ending in .iflw.
     */
    static String iflw(byte[] bundle) throws Exception {
        return entry(bundle, ".iflw");
    }

    /**
     * The text of the bundle's first entry whose name ends so; null when it has none.
     */
    static String entry(byte[] bundle, String nameEnd) throws Exception {
        // Entries are read in stream order; readAllBytes on a ZipInputStream stops at the end of
        // the current entry, so only the matching entry's text is returned, decoded as UTF-8.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bundle))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.getName().endsWith(nameEnd)) {
                    return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }
}
