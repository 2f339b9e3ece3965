package com.garravan.irt.devops.pitocpimigration.migrationprocess.process;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.common.facade.CpiClientsDecoratorFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.devops.pitocpimigration.dto.XsltMode;
import com.garravan.irt.devops.pitocpimigration.dto.request.BuildReceiverDeterminationXsltRequest;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationPreview;
import com.garravan.irt.devops.pitocpimigration.exception.DuplicatedOrderNumberException;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.IFlowMigrationData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.execution.MigrationService;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.execution.ReceiverDeterminationXsltService;
import com.garravan.integration.standin.CpiSystemState;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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

    static final String ICO_NAME = "|BS_DEMO_SENDER|SI_Order_Out|urn:garravan.com:irt:demo||";

    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    MigrationService migrationService;
    @Autowired
    MigrationProcessManager migrationProcessManager;
    @Autowired
    ReceiverDeterminationXsltService receiverDeterminationXsltService;
    @Autowired
    AgentDao agentDao;
    @Autowired
    CpiClientsDecoratorFacade cpiClientsDecoratorFacade;
    @Autowired
    RequestContextCreationService requestContextCreationService;

    String insertAgent(String org, String platform, int port) {
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO agent (id, organization_id, system_id, platform, protocol, host, port, username, additional_data)"
            + " VALUES (?, ?, ?, ?, 'HTTP', '127.0.0.1', ?, 'user', '{\"cloudPlatformType\":\"CLOUD_FOUNDRY\"}')", id, org, platform + "-" + id, platform, port);
        return id;
    }

    String insertIco(String org, String piAgentId) {
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO tracked_object (id, organization_id, agent_id, group_id, name, object_type, registry_type, deleted)"
            + " VALUES (?, ?, ?, ?, ?, 'ICO', 'INTEGRATION_DIRECTORY', FALSE)", id, org, piAgentId, UUID.randomUUID().toString(), ICO_NAME);
        return id;
    }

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

    @Test
    void checkIsRefusedWithoutLicence() throws Exception {
        String org = newOrganization();
        MigrationCheckRequest request = checkRequest(org, "ico", "cpi");
        HttpHeaders headers = logInAsSuperUser();
        String processId = (String) restTemplate.exchange("/api/pi-to-cpi-migration/check", HttpMethod.POST, new HttpEntity<>(request, headers),
            new ParameterizedTypeReference<Map<String, Object>>() { }).getBody().get("data");

        Map<String, Object> process = null;
        for (int i = 0; i < 100 && (process == null || !Boolean.TRUE.equals(process.get("finished"))); i++) {
            Thread.sleep(100);
            process = (Map<String, Object>) restTemplate.exchange("/api/pi-to-cpi-migration/process/" + processId, HttpMethod.GET, new HttpEntity<>(headers),
                new ParameterizedTypeReference<Map<String, Object>>() { }).getBody().get("data");
        }
        assertThat(process.get("finished")).isEqualTo(true);
        assertThat((String) process.get("errorMessage")).contains("license");
        assertThat(process.get("migrationPreview")).isNull();
    }

    @Test
    void integratedConfigurationIsCheckedPreviewedAndMigratedIntoANewIFlow() throws Exception {
        String org = newOrganization();
        String cpiAgentId = insertAgent(org, "CPI", 18991);
        MigrationCheckRequest request = checkRequest(org, insertIco(org, insertAgent(org, "PRO", 18992)), cpiAgentId);
        MigrationCheckProcessContext check = new MigrationCheckProcessContext(UUID.randomUUID().toString(), org, request);
        migrationProcessManager.registerMigrationCheckProcessContext(check);

        MigrationPreview preview = migrationService.prepareMigrationPreview(check, false).getMigrationPreview();

        String bpmnXml = preview.getInboundIflowPreviewDataList().get(0).getBpmnXml();
        assertThat(bpmnXml).contains("BS_DEMO_SENDER", "BS_DEMO_DE", "BS_DEMO_US", "/ns0:Order/Country = 'DE'", "starts-with(/ns0:Order/Country, 'U')",
            "/demo/order", "http://127.0.0.1:18993/us/orders");
        assertThat(preview.getReceiverSettingsList()).extracting(ReceiverSettings::getName).containsExactly("BS_DEMO_DE", "BS_DEMO_US");
        assertThat(preview.getMigrationTemplatesDirectoryExistenceValidationResult().isValid()).isTrue();

        MigrationRequest migrationRequest = new MigrationRequest();
        migrationRequest.setOrganizationId(org);
        migrationRequest.setCpiAgentId(cpiAgentId);
        migrationRequest.setPackageName("IrtDemo");
        migrationRequest.setCheckProcessId(check.getRequestId());
        MigrationProcessContext migration = new MigrationProcessContext(UUID.randomUUID().toString(), org, migrationRequest);
        migration.setTargetAgent(agentDao.getById(cpiAgentId));
        migration.setIntegrationPackage(cpiClientsDecoratorFacade.getIntegrationPackageByTechnicalName(migration.getTargetAgent(), "IrtDemo"));
        migrationProcessManager.registerMigrationProcessContext(migration);

        for (MigrationService.IFlowToUpload iflow : migrationService.buildIFlowsFromPreview(migration)) {
            migrationService.uploadIFlow(iflow, migration.getRequestId());
        }

        String technicalName = "Mig_" + request.getFirstIflowMigrationData().getIflowTechnicalName();
        assertThat(migration.getMigratedIflows()).containsExactly(technicalName);
        byte[] bundle = CpiSystemState.of(requestContextCreationService.createRequestContext(migration.getTargetAgent())).getDesigntimeArtifact(technicalName).getContent();
        assertThat(iflw(bundle)).isEqualTo(bpmnXml);
        assertThatThrownBy(() -> migrationProcessManager.registerMigrationProcessContext(migration)).hasMessageContaining("already has active process");
    }

    @Test
    void receiverDeterminationXsltOrdersReceiversAndRefusesDuplicateOrderNumbers() {
        BuildReceiverDeterminationXsltRequest request = new BuildReceiverDeterminationXsltRequest();
        request.setXsltMode(XsltMode.EXTENDED);
        request.setReceiverSettingsList(List.of(
            ReceiverSettings.builder().name("BS_US").orderNumber(2).conditions(Set.of("starts-with(/a, 'U')")).build(),
            ReceiverSettings.builder().name("BS_DE").orderNumber(1).serviceName("DE_SERVICE").conditions(Set.of("/a = 'DE'")).build(),
            ReceiverSettings.builder().name("BS_OFF").orderNumber(1).excluded(true).build()));

        String xslt = receiverDeterminationXsltService.buildReceiverDeterminationXslt(request, List.of());

        assertThat(xslt).contains("<xsl:if test=\"/a = &apos;DE&apos;\"><Receiver><Party agency=\"\" scheme=\"\"></Party><Service>DE_SERVICE</Service>");
        assertThat(xslt.indexOf("DE_SERVICE")).isLessThan(xslt.indexOf("BS_US"));
        assertThat(xslt).doesNotContain("BS_OFF").contains("ns0:Receivers");

        request.setReceiverSettingsList(List.of(ReceiverSettings.builder().name("A").orderNumber(1).build(), ReceiverSettings.builder().name("B").orderNumber(1).build()));
        assertThatThrownBy(() -> receiverDeterminationXsltService.buildReceiverDeterminationXslt(request, List.of()))
            .isInstanceOf(DuplicatedOrderNumberException.class).hasMessageContaining("1 (A, B)");
    }

    static String iflw(byte[] bundle) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bundle))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.getName().endsWith(".iflw")) {
                    return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }
}
