/*
 * Runs a sequence of connectivity and configuration checks against each PI agent and reports one
 * result entry per agent. testConnectionProperties builds that agent's test entries from static
 * templates and picks the ones that apply from the logon mode, the deployment type and the agent's
 * settings. It then runs them in a fixed order and records each outcome on its entry, gathering
 * the executed entries into the result. A failed user access check ends that agent's run early,
 * the library check gates both EJB checks, and the saved message id gates the receiving check.
 * When every executed check succeeds, an organization progress event is published; JMS receiving
 * results are read back separately by group id from a Hazelcast map.
 */
package com.garravan.irt.service;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.enums.TypeOfService;
import com.garravan.integration.common.factory.CloudConnectorParameters;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.common.utils.HttpClientUtils;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.exception.LoginHttpClientException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.ProMessagesDownloadingWay;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEvent;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEventType;
import com.garravan.irt.common.model.util.WebApplicationIdSupplier;
import com.garravan.irt.common.utils.PiDependenciesChecker;
import com.garravan.irt.config.LogonMode;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.ejbclient.ChangeListMgmtBeanClient;
import com.garravan.irt.pro.exception.RemoteEjbAccessException;
import com.garravan.irt.pro.integration.client.LoginHttpClient;
import com.garravan.irt.pro.integration.recording.RecordingClient;
import com.garravan.irt.pro.integration.recording.StoredMessageClient;
import com.garravan.irt.pro.integration.recording.ws.GetStoredMessagesOut;
import com.garravan.irt.pro.integration.recording.ws.IntegrationType;
import com.garravan.irt.pro.integration.recording.ws.MessageObjectOut;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;
import com.garravan.irt.service.configuration.AppConfigService;
import com.garravan.irt.service.organizationprogress.OrganizationProgressNotifier;
import com.google.common.collect.ImmutableList;
import com.hazelcast.core.HazelcastInstance;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpHead;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpStatus;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Spring service extending ProService so the inherited integrated configuration call can be
 * reused. Its fields are all injected dependencies, so each call of testConnectionProperties works
 * only on its own local map, lists and entries.
 */
@Service
@Slf4j
public class ProConfigurationTester extends ProService {

    // region constants
    private static final String CONFIGURE_CLOUD_CONNECTOR_INFO_MSG = "It's required to configure the Cloud Connector for PI access from BTP installation. See more details \t<a target=\"_blank\" href=\"https://help.vendor.example/portal/en/kb/articles/how-to-use-pi-po-systems-in-sap-btp\">here</a>.";

    /**
     * Only these two service types can be reported as missing; any other entry returned by the
     * presence check is ignored, even when its value is false.
     */
    private static final List<TypeOfService> BTP_SERVICES_FOR_PRESENCE_CHECK = ImmutableList.of(
        TypeOfService.CONNECTIVITY, TypeOfService.DESTINATION
    );

    /**
     * The titles double as keys of the per-agent test map, so they must stay distinct; two equal
     * titles would make the second put replace the first entry.
     */
    private static final String BTP_CONNECTIVITY_AND_DESTINATION_SERVICES_PRESENCE_TEST_TITLE = "BTP connectivity and destination services presence";
    private static final String API_AVAILABILITY_THROUGH_CLOUD_CONNECTOR_TEST_TITLE = "API availability through cloud connector";
    private static final String SIMPLE_QUERY_API_TEST_TITLE = "Simple Query API connection";
    private static final String INTEGRATION_DIRECTORY_TEST_TITLE = "Integration Directory Access";
    private static final String GET_LOGGED_MESSAGE_BYTES_TEST_TITLE = "Polling WS for non invasive integration";
    private static final String SAVING_MESSAGE_IN_THE_PROD_COMPONENT_DATABASE_TEST_TITLE = "Saving test message in the PROD Component Database";
    private static final String RECEIVING_MESSAGE_THROUGH_WS_TEST_TITLE = "Receiving test message through WS";
    private static final String PINGING_DUAL_STACK_THROUGH_JCO_TEST_TITLE = "Pinging dual stack through JCo";
    private static final String POLLING_MESSAGES_FROM_DUAL_STACK_THROUGH_JCO_TEST_TITLE = "Polling messages from dual stack through JCo";

    private static final String PRESENCE_OF_PI_LIBRARIES_TEST_TITLE = "Presence of PI libraries in runtime classpath for EJB Access";
    private static final String DIRECTORY_EJB_API_ACCESS_TEST_TITLE = "Directory EJB API access";
    private static final String ESR_EJB_API_ACCESS_TEST_TITLE = "ESR EJB API access";
    private static final String USER_ACCESS_TEST_TITLE = "User access";

    /**
     * Shared templates: each agent's entries come from clone() of these, never from the templates
     * themselves. The numbers 1 to 13 passed to create are distinct per test but do not follow run
     * order; the BTP presence check (2) runs before user access (1).
     */
    private static final TestConfigurationResultV1.Test USER_ACCESS_TEST_IMPL = TestConfigurationResultV1.Test.create(1, USER_ACCESS_TEST_TITLE);
    private static final TestConfigurationResultV1.Test BTP_CONNECTIVITY_AND_DESTINATION_SERVICES_PRESENCE_TEST_IMPL = TestConfigurationResultV1.Test.create(2, BTP_CONNECTIVITY_AND_DESTINATION_SERVICES_PRESENCE_TEST_TITLE);
    private static final TestConfigurationResultV1.Test API_AVAILABILITY_THROUGH_CLOUD_CONNECTOR_TEST_IMPL = TestConfigurationResultV1.Test.create(3, API_AVAILABILITY_THROUGH_CLOUD_CONNECTOR_TEST_TITLE);
    private static final TestConfigurationResultV1.Test SIMPLE_QUERY_API_TEST_TMPL = TestConfigurationResultV1.Test.create(4, SIMPLE_QUERY_API_TEST_TITLE);
    private static final TestConfigurationResultV1.Test INTEGRATION_DIRECTORY_TEST_TMPL = TestConfigurationResultV1.Test.create(5, INTEGRATION_DIRECTORY_TEST_TITLE);

    private static final TestConfigurationResultV1.Test PRESENCE_OF_PI_LIBRARIES_TEST_IMPL = TestConfigurationResultV1.Test.create(6, PRESENCE_OF_PI_LIBRARIES_TEST_TITLE);
    private static final TestConfigurationResultV1.Test DIRECTORY_EJB_API_ACCESS_TEST_IMPL = TestConfigurationResultV1.Test.create(7, DIRECTORY_EJB_API_ACCESS_TEST_TITLE);
    private static final TestConfigurationResultV1.Test ESR_EJB_API_ACCESS_TEST_IMPL = TestConfigurationResultV1.Test.create(8, ESR_EJB_API_ACCESS_TEST_TITLE);

    private static final TestConfigurationResultV1.Test GET_LOGGED_MESSAGE_BYTES_TEST_TMPL = TestConfigurationResultV1.Test.create(9, GET_LOGGED_MESSAGE_BYTES_TEST_TITLE);
    private static final TestConfigurationResultV1.Test SAVING_MESSAGE_IN_THE_PROD_COMPONENT_DATABASE_TEST_TMPL = TestConfigurationResultV1.Test.create(10, SAVING_MESSAGE_IN_THE_PROD_COMPONENT_DATABASE_TEST_TITLE);
    private static final TestConfigurationResultV1.Test RECEIVING_MESSAGE_THROUGH_WS_TEST_TMPL = TestConfigurationResultV1.Test.create(11, RECEIVING_MESSAGE_THROUGH_WS_TEST_TITLE);

    private static final TestConfigurationResultV1.Test PINGING_DUAL_STACK_THROUGH_JCO_TEST_TMPL = TestConfigurationResultV1.Test.create(12, PINGING_DUAL_STACK_THROUGH_JCO_TEST_TITLE);
    private static final TestConfigurationResultV1.Test POLLING_MESSAGES_FROM_DUAL_STACK_THROUGH_JCO_TEST_TMPL = TestConfigurationResultV1.Test.create(13, POLLING_MESSAGES_FROM_DUAL_STACK_THROUGH_JCO_TEST_TITLE);

    /**
     * Probed with an unauthenticated GET in BTP mode before any login; its availability through
     * the connector decides whether the agent's run continues at all.
     */
    private static final String USER_ACCESS_API = "/webdynpro/dispatcher/sap.com/com.sap.xi.adminweb/AdminApp";

    /**
     * Probed after a successful login in BTP mode, one HEAD request with basic auth per path, 24
     * paths in all. Every path that does not answer 200 adds its own line to the error message,
     * and the whole list is always tried.
     */
    private static final String[] APIS_TO_CHECK_IN_AVAILABILITY_TEST_AFTER_USER_ACCESS_TEST = ArrayUtils.toArray(
            "/dir/query/int",
            "/rep/query/int",
            "/dir/read/ext",
            "/rep/read/ext",
            "/dir/hmi_channel_xml/int",
            "/CommunicationPartyInService/CommunicationPartyInImplBean",
            "/BusinessComponentInService/BusinessComponentInImplBean",
            "/BusinessSystemInService/BusinessSystemInImplBean",
            "/CommunicationChannelInService/CommunicationChannelInImplBean",
            "/ConfigurationScenarioInService/ConfigurationScenarioInImplBean",
            "/IntegratedConfigurationInService/IntegratedConfigurationInImplBean",
            "/IntegratedConfiguration750InService/IntegratedConfiguration750InImplBean",
            "/SenderAgreementInService/SenderAgreementInImplBean",
            "/ReceiverAgreementInService/ReceiverAgreementInImplBean",
            "/ReceiverDeterminationInService/ReceiverDeterminationInImplBean",
            "/InterfaceDeterminationInService/InterfaceDeterminationInImplBean",
            "/ChangeListInService/ChangeListInImplBean",
            "/XISOAPAdapter/MessageServlet",
            "/AdapterMessageMonitoring/basic",
            "/webdynpro/dispatcher/sap.com/tc~lm~itsam~ui~mainframe~wd/FloorPlanApp",
            "/webdynpro/resources/sap.com/tc~lm~itsam~ui~mainframe~wd/FloorPlanApp",
            "/mdt",
            "/AdapterFramework/ChannelAdminServlet",
            "/BPMFacadeBeanImplService/BPMFacadeBeanImpl"
    );
    // endregion

    private final AgentMapper agentMapper;
    /**
     * Used only by the save step of the agent component message path.
     */
    private final RecordingClient recordingClient;
    /**
     * Used only by the receive step, which both fetches and deletes the saved test message.
     */
    private final StoredMessageClient storedMessageClient;
    /**
     * Supplies the web application id sent with both the save and the fetch calls, always
     * requested with the flag false.
     */
    private final WebApplicationIdSupplier webApplicationIdSupplier;
    /**
     * Used only when the agent downloads messages through the web service.
     */
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    /**
     * Carries out the JCo ping and polling checks; only reached when dual stack recording is
     * enabled.
     */
    private final DualStackTester dualStackTester;
    /**
     * Only read here, through the map named jmsConnectionTestResults; this class never writes to
     * it.
     */
    private final HazelcastInstance hazelcastInstance;
    private final ChangeListMgmtBeanClient changeListMgmtBeanClient;
    private final ProSimpleQueryClient proSimpleQueryClient;
    /**
     * Receives the success event once per agent whose executed checks all passed.
     */
    private final OrganizationProgressNotifier organizationProgressNotifier;
    /**
     * Its logon mode is read afresh at each BTP decision in testConnectionProperties rather than
     * once per call.
     */
    private final AppConfigService appConfigService;

    /**
     * The on-premise integration factory, chosen by qualifier; used only to build the clients for
     * the cloud connector probes.
     */
    private final HttpClientsFactory httpClientsFactory;
    /**
     * Handed to the factory for every probe client, so all probes share the same TLS setup.
     */
    private final TlsSocketStrategy tlsSocketStrategy;
    /**
     * Performs the real login of the user access check.
     */
    private final LoginHttpClient loginHttpClient;

    /**
     * Bound from irt.deployment-type; only the exact value "cloud" is checked, and it switches off
     * the PI library and EJB checks.
     */
    private final String deploymentType;


    public ProConfigurationTester(
        AgentMapper agentMapper, RecordingClient recordingClient,
        StoredMessageClient storedMessageClient, WebApplicationIdSupplier webApplicationIdSupplier,
        IntegratedConfigurationClient integratedConfigurationClient, IntegratedConfiguration750Client integratedConfiguration750Client,
        SenderAgreementClient senderAgreementClient, ReceiverAgreementClient receiverAgreementClient, CommunicationChannelClient communicationChannelClient,
        BusinessComponentClient businessComponentClient, ChangeListClient changeListClient, AdapterMessageMonitorClient adapterMessageMonitorClient,
        DualStackTester dualStackTester, HazelcastInstance hazelcastInstance,
        @Autowired(required = false) ChangeListMgmtBeanClient changeListMgmtBeanClient, ProSimpleQueryClient proSimpleQueryClient,
        OrganizationProgressNotifier organizationProgressNotifier, AppConfigService appConfigService,
        @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory,
        TlsSocketStrategy tlsSocketStrategy, LoginHttpClient loginHttpClient,
        @Value("${irt.deployment-type}") String deploymentType
    ) {
        // The seven directory clients go to ProService and are not kept in this class; everything
        // else is stored below.
        super(integratedConfigurationClient, integratedConfiguration750Client, senderAgreementClient, receiverAgreementClient, communicationChannelClient, businessComponentClient, changeListClient);
        this.agentMapper = agentMapper;
        this.recordingClient = recordingClient;
        this.storedMessageClient = storedMessageClient;
        this.adapterMessageMonitorClient = adapterMessageMonitorClient;
        this.webApplicationIdSupplier = webApplicationIdSupplier;
        this.dualStackTester = dualStackTester;
        this.hazelcastInstance = hazelcastInstance;
        // Injection of this client is optional, so Spring passes null here when the context has no
        // such bean.
        this.changeListMgmtBeanClient = changeListMgmtBeanClient;
        this.proSimpleQueryClient = proSimpleQueryClient;
        this.organizationProgressNotifier = organizationProgressNotifier;
        this.appConfigService = appConfigService;
        this.httpClientsFactory = httpClientsFactory;
        this.tlsSocketStrategy = tlsSocketStrategy;
        this.loginHttpClient = loginHttpClient;
        this.deploymentType = deploymentType;
    }

    /**
     * Runs the checks for each agent in input order and returns one SystemEntry per agent; an
     * empty list yields a result with no entries. Only the failures each check catches become test
     * results; anything else thrown by a check leaves this method and no result is returned. The
     * passed agents are changed in place when their password is restored.
     */
    public TestConfigurationResultV1 testConnectionProperties(List<Agent> agents) {
        log.debug("#testConnectionProperties(List<Agent> agents): {}", agents);

        TestConfigurationResultV1 testConfigDto = new TestConfigurationResultV1();

        for (Agent agent : agents) {
            // A new random group id per agent; it names the agent's entry in the result and is
            // given to each of that agent's test entries, so all entries of one run carry the same
            // id.
            String groupId = UUID.randomUUID().toString();
            Map<String, TestConfigurationResultV1.Test> tests = new LinkedHashMap<>();

            List<TestConfigurationResultV1.Test> executedTests = new ArrayList<>();
            // The entry is added before any test runs; executedTests is appended to below in run
            // order.
            testConfigDto.getEntries().add(new TestConfigurationResultV1.SystemEntry(agent.getSystemId(), groupId, executedTests));

            // The map holds every test that may apply to this agent, keyed by title. Only entries
            // later added to executedTests are reported, so a test put here but skipped below,
            // such as the PI library checks in BTP mode, never appears in the result.
            tests.put(USER_ACCESS_TEST_TITLE, USER_ACCESS_TEST_IMPL.clone().resetTestConfigurationRunId(groupId));
            if (appConfigService.getFeaturesState().getLogonMode().equals(LogonMode.BTP_MODE)) {
                tests.put(BTP_CONNECTIVITY_AND_DESTINATION_SERVICES_PRESENCE_TEST_TITLE, BTP_CONNECTIVITY_AND_DESTINATION_SERVICES_PRESENCE_TEST_IMPL.clone().resetTestConfigurationRunId(groupId));
                tests.put(API_AVAILABILITY_THROUGH_CLOUD_CONNECTOR_TEST_TITLE, API_AVAILABILITY_THROUGH_CLOUD_CONNECTOR_TEST_IMPL.clone().resetTestConfigurationRunId(groupId));
            }
            // Simple query and integration directory entries are prepared for every agent, since
            // both checks run for any agent that passes login.
            tests.put(SIMPLE_QUERY_API_TEST_TITLE, SIMPLE_QUERY_API_TEST_TMPL.clone().resetTestConfigurationRunId(groupId));
            tests.put(INTEGRATION_DIRECTORY_TEST_TITLE, INTEGRATION_DIRECTORY_TEST_TMPL.clone().resetTestConfigurationRunId(groupId));

            // Prepared unconditionally even though they only run outside cloud deployments and BTP
            // mode; an unused entry stays in the map and is not reported.
            tests.put(PRESENCE_OF_PI_LIBRARIES_TEST_TITLE, PRESENCE_OF_PI_LIBRARIES_TEST_IMPL.clone().resetTestConfigurationRunId(groupId));
            tests.put(DIRECTORY_EJB_API_ACCESS_TEST_TITLE, DIRECTORY_EJB_API_ACCESS_TEST_IMPL.clone().resetTestConfigurationRunId(groupId));
            tests.put(ESR_EJB_API_ACCESS_TEST_TITLE, ESR_EJB_API_ACCESS_TEST_IMPL.clone().resetTestConfigurationRunId(groupId));

            // The message path is chosen here and again at the run step below from the same
            // setting; both places must agree, or tests.get would return null for a test that was
            // never put.
            if (agent.getDeserializedAdditionalData().getProMessagesRetrievingWay().equals(ProMessagesRetrievingWay.AGENT_COMPONENT)) {
                tests.put(SAVING_MESSAGE_IN_THE_PROD_COMPONENT_DATABASE_TEST_TITLE, SAVING_MESSAGE_IN_THE_PROD_COMPONENT_DATABASE_TEST_TMPL.clone().resetTestConfigurationRunId(groupId));
                tests.put(RECEIVING_MESSAGE_THROUGH_WS_TEST_TITLE, RECEIVING_MESSAGE_THROUGH_WS_TEST_TMPL.clone().resetTestConfigurationRunId(groupId));
            } else {
                tests.put(GET_LOGGED_MESSAGE_BYTES_TEST_TITLE, GET_LOGGED_MESSAGE_BYTES_TEST_TMPL.clone().resetTestConfigurationRunId(groupId));
            }

            // Dual stack entries exist only when dual stack recording is enabled, matching the run
            // step further down.
            if (agent.getDeserializedAdditionalData().isEnableDualStackRecording()) {
                tests.put(PINGING_DUAL_STACK_THROUGH_JCO_TEST_TITLE, PINGING_DUAL_STACK_THROUGH_JCO_TEST_TMPL.clone().resetTestConfigurationRunId(groupId));
                tests.put(POLLING_MESSAGES_FROM_DUAL_STACK_THROUGH_JCO_TEST_TITLE, POLLING_MESSAGES_FROM_DUAL_STACK_THROUGH_JCO_TEST_TMPL.clone().resetTestConfigurationRunId(groupId));
            }

            // When the password equals "SECURED", the password of the stored agent with the same
            // id is copied onto this agent before any check runs; if no stored agent is found, the
            // literal itself is used as the password.
            if ("SECURED".equals(agent.getPassword())) {
                Agent existentAgent = agentMapper.getById(agent.getId());
                if (existentAgent != null) {
                    agent.setPassword(existentAgent.getPassword());
                }
            }
            // Extracted only after the password is restored, so these properties carry the stored
            // password; the checks that extract their own properties from the agent also run after
            // this point.
            ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);

            // The presence check runs before user access and never stops the run; even an ERROR
            // here lets the login checks go ahead.
            if (appConfigService.getFeaturesState().getLogonMode().equals(LogonMode.BTP_MODE)) {
                TestConfigurationResultV1.Test btpConnectivityAndDestinationServicesPresenceTest = tests.get(BTP_CONNECTIVITY_AND_DESTINATION_SERVICES_PRESENCE_TEST_TITLE);
                testBtpConnectivityAndDestinationServicesPresence(btpConnectivityAndDestinationServicesPresenceTest);
                executedTests.add(btpConnectivityAndDestinationServicesPresenceTest);
            }

            // In BTP mode this one entry is used twice: the API availability probe writes to it
            // first, and if that passes, testUserAccess overwrites its status and finished flag.
            TestConfigurationResultV1.Test userAccessTest = tests.get(USER_ACCESS_TEST_TITLE);

            // A failed admin path probe ends this agent's run with only the presence entry and
            // this entry reported; no login is attempted.
            if (appConfigService.getFeaturesState().getLogonMode().equals(LogonMode.BTP_MODE) &&
                    !testUserAccessApiAvailability(userAccessTest, agent)) {
                executedTests.add(userAccessTest);

                continue;
            }

            // A failed login ends this agent's run; executedTests then holds this entry plus, in
            // BTP mode, the presence entry.
            if (!testUserAccess(userAccessTest, agent)) {
                executedTests.add(userAccessTest);

                continue;
            }
            executedTests.add(userAccessTest);

            // The broad API probe runs only after login succeeded; its failures are recorded but
            // do not stop the following checks.
            if (appConfigService.getFeaturesState().getLogonMode().equals(LogonMode.BTP_MODE)) {
                TestConfigurationResultV1.Test apiAvailabilityThroughCloudConnectorTest = tests.get(API_AVAILABILITY_THROUGH_CLOUD_CONNECTOR_TEST_TITLE);
                testApiAvailabilityThroughCloudConnector(apiAvailabilityThroughCloudConnectorTest,
                    APIS_TO_CHECK_IN_AVAILABILITY_TEST_AFTER_USER_ACCESS_TEST, "HEAD", true, agent);
                executedTests.add(apiAvailabilityThroughCloudConnectorTest);
            }

            // Runs for every agent that passed login, whatever the cloud connector probe reported.
            TestConfigurationResultV1.Test simpleQueryApiTest = tests.get(SIMPLE_QUERY_API_TEST_TITLE);
            testSimpleQueryApiConnection(simpleQueryApiTest, agent);
            executedTests.add(simpleQueryApiTest);

            TestConfigurationResultV1.Test integrationDirectoryApiTest = tests.get(INTEGRATION_DIRECTORY_TEST_TITLE);
            testIntegrationDirectory(integrationDirectoryApiTest, agent);
            executedTests.add(integrationDirectoryApiTest);

            // The PI library check and both EJB checks run only in a deployment other than "cloud"
            // with a logon mode other than BTP; otherwise their prepared entries stay unreported.
            if (!"cloud".equals(deploymentType) && !appConfigService.getFeaturesState().getLogonMode().equals(LogonMode.BTP_MODE)) {
                TestConfigurationResultV1.Test presenseOfPiLibrariesTest = tests.get(PRESENCE_OF_PI_LIBRARIES_TEST_TITLE);
                testPresenceOfPiLibrariesForDevops(presenseOfPiLibrariesTest, agent);
                executedTests.add(presenseOfPiLibrariesTest);


                TestConfigurationResultV1.Test directoryEjbApiAccessTest = tests.get(DIRECTORY_EJB_API_ACCESS_TEST_TITLE);
                // The EJB checks read the library entry's status, so they must run after it; a
                // WARNING or REJECTED there makes both EJB checks REJECTED without calling the EJB
                // client.
                testDirectoryEjbApiAccess(presenseOfPiLibrariesTest.getStatus(), directoryEjbApiAccessTest, agent);
                executedTests.add(directoryEjbApiAccessTest);

                TestConfigurationResultV1.Test esrEjbApiAccessTest = tests.get(ESR_EJB_API_ACCESS_TEST_TITLE);
                testEsrEjbApiAccess(presenseOfPiLibrariesTest.getStatus(), esrEjbApiAccessTest, agent);
                executedTests.add(esrEjbApiAccessTest);
            }

            // On the agent component path, the id returned by the save step is the one fetched and
            // deleted in the receive step. A null id means the save failed, so the receive entry
            // is marked REJECTED instead of being run.
            if (agent.getDeserializedAdditionalData().getProMessagesRetrievingWay() == ProMessagesRetrievingWay.AGENT_COMPONENT) {
                TestConfigurationResultV1.Test savingMessageInTheProdComponentDatabaseTest = tests.get(SAVING_MESSAGE_IN_THE_PROD_COMPONENT_DATABASE_TEST_TITLE);
                String storedMessageId = testSavingMessageToTheProdComponentDatabase(savingMessageInTheProdComponentDatabaseTest, connectionProperties, agent);
                executedTests.add(savingMessageInTheProdComponentDatabaseTest);

                TestConfigurationResultV1.Test receivingMessageThroughWsTest = tests.get(RECEIVING_MESSAGE_THROUGH_WS_TEST_TITLE);
                if (storedMessageId == null) {
                    receivingMessageThroughWsTest.setStatus(TestConfigurationResultV1.Status.REJECTED);
                    receivingMessageThroughWsTest.setErrorMsg("Test will not be processed because message saving failed.");
                    receivingMessageThroughWsTest.setFinished(true);
                } else {
                    testReceivingMessageFromTheProdComponentDatabaseThroughWs(receivingMessageThroughWsTest, connectionProperties, agent, storedMessageId);
                }

                executedTests.add(receivingMessageThroughWsTest);
            } else {
                TestConfigurationResultV1.Test getLoggedMessageBytesTest = tests.get(GET_LOGGED_MESSAGE_BYTES_TEST_TITLE);
                // For any other downloading way the entry is REJECTED, which alone keeps
                // allTestsSuccessful false for this agent.
                if (ProMessagesDownloadingWay.WEB_SERVICE.equals(agent.getDeserializedAdditionalData().getProMessagesDownloadingWay())) {
                    testGetLoggedMessageBytesWS(getLoggedMessageBytesTest, agent.getSystemId(), connectionProperties);
                } else {
                    getLoggedMessageBytesTest.setStatus(TestConfigurationResultV1.Status.REJECTED);
                    getLoggedMessageBytesTest.setErrorMsg("WS is not used because Web Page Scraping approach is enabled for this Agent");
                    getLoggedMessageBytesTest.setFinished(true);
                }
                executedTests.add(getLoggedMessageBytesTest);
            }

            // Ping and polling both run and are both reported, even when the ping fails.
            if (agent.getDeserializedAdditionalData().isEnableDualStackRecording()) {
                TestConfigurationResultV1.Test pingingDualStackThroughJcoTest = tests.get(PINGING_DUAL_STACK_THROUGH_JCO_TEST_TITLE);
                testDualStackPing(pingingDualStackThroughJcoTest, agent);
                executedTests.add(pingingDualStackThroughJcoTest);

                TestConfigurationResultV1.Test pollingMessagesFromDualStackThroughJcoTest = tests.get(POLLING_MESSAGES_FROM_DUAL_STACK_THROUGH_JCO_TEST_TITLE);
                testDualStackPolling(pollingMessagesFromDualStackThroughJcoTest, agent);
                executedTests.add(pollingMessagesFromDualStackThroughJcoTest);
            }

            // Only SUCCESS counts, so a REJECTED skip or a WARNING from the library check also
            // blocks the event. For example, an agent configured as a decentral adapter engine
            // always gets a REJECTED integration directory entry, so no event is ever sent for it.
            boolean allTestsSuccessful = true;
            for (TestConfigurationResultV1.Test test : executedTests) {
                if (!TestConfigurationResultV1.Status.SUCCESS.equals(test.getStatus())) {
                    allTestsSuccessful = false;
                    break;
                }
            }

            // Published once per fully successful agent, so a list with two passing agents of one
            // organization publishes two events.
            if (allTestsSuccessful) {
                organizationProgressNotifier.publishEvent(
                    new OrganizationProgressEvent(agent.getOrganizationId(), OrganizationProgressEventType.PRO_AGENT_TEST_SUCCESSFUL)
                );
            }
        }
        return testConfigDto;
    }

    /**
     * Returns the stored JMS receiving results for the given group ids, in the order of the ids.
     * Ids absent from the map are skipped, and a repeated id returns its result twice.
     */
    public List<TestConfigurationResultV1.Test> getJmsReceivingMessageTestConfigurationResult(List<String> groupIds) {
        log.debug("#getTestConfigurationResult(List<String> groupIds)");

        // A null or empty list fails here with IllegalArgumentException before the map is touched.
        Assert.isTrue(CollectionUtils.isNotEmpty(groupIds), "Wrong input parameter: group ids list is empty.");

        List<TestConfigurationResultV1.Test> jmsReceivingMessageTests = new ArrayList<>();

        Map<String, TestConfigurationResultV1.Test> groupIdToJmsReceivingMessageTestMap = hazelcastInstance.getMap("jmsConnectionTestResults");

        for (String groupId : groupIds) {
            if (groupIdToJmsReceivingMessageTestMap.containsKey(groupId)) {
                jmsReceivingMessageTests.add(groupIdToJmsReceivingMessageTestMap.get(groupId));
            }
        }

        return jmsReceivingMessageTests;
    }

    /**
     * A null map from the presence check becomes an ERROR naming VCAP_SERVICES and returns early.
     * Otherwise each listed service whose value is false yields "<title> is missing", and the
     * phrases are joined with ". " in EnumMap order, which is enum declaration order. If both are
     * missing, the message is the two phrases, a final period, a blank line and the info text; if
     * neither is missing, the entry is SUCCESS.
     */
    private void testBtpConnectivityAndDestinationServicesPresence(TestConfigurationResultV1.Test testEntry) {
        EnumMap<TypeOfService, Boolean> servicePresence = CloudConnectorParameters.checkServicesExistence();

        if (servicePresence == null) {
            setTestEntryError(
                testEntry,
                "Unable to check service existence due to non-existent VCAP_SERVICES. " + CONFIGURE_CLOUD_CONNECTOR_INFO_MSG
            );
            return;
        }

        // Only entries that are both false and listed in BTP_SERVICES_FOR_PRESENCE_CHECK
        // contribute; an empty joined string means no required service is missing.
        String missingServicesMsg = servicePresence.entrySet().stream()
            .filter(entry -> !entry.getValue()
                && BTP_SERVICES_FOR_PRESENCE_CHECK.contains(entry.getKey()))
            .map(entry -> String.format("%s is missing", entry.getKey().getTitle()))
            .collect(Collectors.joining(". "));

        if (!missingServicesMsg.isEmpty()) {
            // The trailing period closes the last joined phrase, which Collectors.joining leaves
            // without one.
            String finalErrorMessage = missingServicesMsg + ".\n\n" + CONFIGURE_CLOUD_CONNECTOR_INFO_MSG;
            setTestEntryError(testEntry, finalErrorMessage);
        } else {
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
        }

        testEntry.setFinished(true);
    }

    /**
     * Sets only the message and ERROR; the finished flag is left to the caller.
     */
    private void setTestEntryError(TestConfigurationResultV1.Test testEntry, String errorMessage) {
        testEntry.setErrorMsg(errorMessage);
        testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
    }

    /**
     * Probes the admin path with an unauthenticated GET and returns true only when the entry ends
     * as SUCCESS, which requires a 200 answer.
     */
    private boolean testUserAccessApiAvailability(TestConfigurationResultV1.Test testEntry, Agent agent) {
        testApiAvailabilityThroughCloudConnector(testEntry, ArrayUtils.toArray(USER_ACCESS_API), "GET", false, agent);

        return testEntry.getStatus() == TestConfigurationResultV1.Status.SUCCESS;
    }

    /**
     * Sends one request per path to the agent's host, recording every failure instead of stopping
     * at the first, and closes the client when done. "GET" selects GET, and any other method
     * string selects HEAD. The entry becomes SUCCESS only when every path answered 200, otherwise
     * ERROR with all messages joined by newlines; an empty path array yields SUCCESS.
     */
    private void testApiAvailabilityThroughCloudConnector(
        TestConfigurationResultV1.Test testEntry, String[] apisToCheck, String httpMethod,
        boolean addBasicAuthHeader, Agent agent
    ) {
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);

        List<String> errorMessages = new ArrayList<>();
        // A fresh client per call, built with the injected TLS strategy and a fixed browser user
        // agent string; the finally block closes it even if a request throws.
        CloseableHttpClient client = httpClientsFactory
            .getHttpClientBuilder(tlsSocketStrategy)
            .setUserAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36")
            .build();
        try {
            for (String apiToTest : apisToCheck) {
                try {
                    String uri = String.format("%s://%s:%s%s",
                        connectionProperties.getProtocol().toLowerCase(), connectionProperties.getHost(), connectionProperties.getPort(), apiToTest);

                    HttpUriRequestBase request = "GET".equals(httpMethod) ? new HttpGet(uri) : new HttpHead(uri);
                    // The token is user:password; it is built for every path but sent as a Basic
                    // header only when addBasicAuthHeader is set.
                    byte[] userToken = String.format("%s:%s", connectionProperties.getUsername(), connectionProperties.getPassword()).getBytes();
                    if (addBasicAuthHeader) {
                        request.addHeader(
                            HttpHeaders.AUTHORIZATION,
                            "Basic " + Base64.getEncoder().encodeToString(userToken)
                        );
                    }

                    // The handler returns null because only the status code matters; any code
                    // other than 200, such as 401 or 404, counts as unavailable.
                    client.execute(request, response -> {
                        if (response.getCode() != HttpStatus.SC_OK) {
                            // The general connector hint goes in only while nothing has been
                            // recorded, so it heads the list once. If the first failure recorded
                            // was an exception, the hint never appears.
                            if (errorMessages.isEmpty()) {
                                errorMessages.add("Some APIs are not available. It maybe caused by <a target=\"_blank\" href=\"https://help.vendor.example/portal/en/kb/articles/how-to-use-pi-po-systems-in-sap-btp#Specific_services\">missed configuration</a> in Cloud Connector. Expose root path ('/') with all sub-paths or define configuration for all used specific APIs separately.");
                            }
                            errorMessages.add(String.format("API '%s' is not available. Status code: %d.", apiToTest, response.getCode()));
                        }
                        return null;
                    });
                } catch (Exception ex) {
                    // A connection or protocol error for one path is caught here, so the remaining
                    // paths are still probed.
                    String errorMessage = String.format("Error occurred during checking access to '%s' api: %s", apiToTest, ex.getMessage());
                    log.error(errorMessage, ex);
                    errorMessages.add(errorMessage);
                }
            }
        } finally {
            // Errors while closing are swallowed and do not change the outcome.
            HttpClientUtils.closeQuietly(client);
        }

        // Each failure is one line, so with the hint present two failing paths give three lines.
        if (!errorMessages.isEmpty()) {
            testEntry.setErrorMsg(errorMessages.stream().collect(Collectors.joining("\n")));
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
        } else {
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
        }

        testEntry.setFinished(true);
    }

    /**
     * Runs the integration directory and ESR simple queries with the same one-day-back date and
     * timezone. Both always run and their error lines are concatenated, directory first, so either
     * failure alone makes the entry ERROR.
     */
    private void testSimpleQueryApiConnection(TestConfigurationResultV1.Test testEntry, Agent agent) {
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
        String systemId = agent.getSystemId();
        String agentTimezone = agent.getDeserializedAdditionalData().getTimezone();
        String dateBefore = getDateBefore(agentTimezone);

        List<String> errorMessages = new ArrayList<>();
        errorMessages.addAll(testSimpleQueryApiForIntegrationDirectory(connectionProperties, systemId, agentTimezone, dateBefore));
        errorMessages.addAll(testSimpleQueryApiForESR(connectionProperties, systemId, agentTimezone, dateBefore));

        if (!errorMessages.isEmpty()) {
            testEntry.setErrorMsg(errorMessages.stream().collect(Collectors.joining("\n")));
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
        } else {
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
        }

        testEntry.setFinished(true);
    }

    /**
     * Marks SUCCESS and returns true when login returns normally. A LoginHttpClientException
     * becomes an ERROR entry: a locked account gets a short message, otherwise the exception
     * message is included. When the cause has a non-empty message, ". Cause: " plus that message
     * is appended. Other exception types are not caught here.
     */
    private boolean testUserAccess(TestConfigurationResultV1.Test testEntry, Agent agent) {
        try {
            loginHttpClient.login(agent);
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
            testEntry.setFinished(true);
            return true;
        } catch (LoginHttpClientException ex) {
            String msg;
            if (ex.isLocked()) {
                msg = String.format("Agent %s: user account is locked", agent.getSystemId());
                log.error(msg);
            } else {
                String baseMsg = String.format("Agent %s: Authentication failed, check if credentials are configured properly. System response: %s",
                        agent.getSystemId(), ex.getMessage());
                Throwable cause = ex.getCause();
                msg = cause != null && cause.getMessage() != null && !cause.getMessage().isEmpty()
                        ? baseMsg + ". Cause: " + cause.getMessage()
                        : baseMsg;
                log.error(msg, ex);
            }
            testEntry.setErrorMsg(msg);
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setFinished(true);
            return false;
        }
    }

    /**
     * Queries the directory side with object type PARTY; an exception becomes one message line
     * prefixed with the system id, and an empty list means success.
     */
    private List<String> testSimpleQueryApiForIntegrationDirectory(
        ConnectionProperties connectionProperties, String systemId,
        String agentTimezone, String dateBefore
    ) {
        List<String> errorMessages = new ArrayList<>();
        try {
            proSimpleQueryClient.query(connectionProperties, TrackedObjectType.PARTY, dateBefore, agentTimezone, false, null, null);
            log.debug("Agent {} Configuration Test. Integration Directory Simple Query API request was successful.", systemId);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Integration Directory Simple Query API request failed.", systemId, ex);
            errorMessages.add(String.format("%s: Error while sending request to Simple Query API for Integration Directory", systemId) + ":\n" + ex.getMessage());
        }
        return errorMessages;
    }

    /**
     * Same as the directory query but with object type CONTEXT_OBJECTS for the ESR side.
     */
    private List<String> testSimpleQueryApiForESR(
        ConnectionProperties connectionProperties, String systemId,
        String agentTimezone, String dateBefore
    ) {
        List<String> errorMessages = new ArrayList<>();
        try {
            proSimpleQueryClient.query(connectionProperties, TrackedObjectType.CONTEXT_OBJECTS, dateBefore, agentTimezone, false, null, null);
            log.debug("Agent {} Configuration Test. ESR Simple Query API request was successful.", systemId);

        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. ESR Simple Query API request failed.", systemId, ex);
            errorMessages.add(String.format("%s: Error while sending request to Simple Query API for ESR", systemId) + ":\n" + ex.getMessage());
        }
        return errorMessages;
    }

    /**
     * Agents configured as a decentral adapter engine are not queried and get REJECTED. Otherwise
     * the inherited integrated configuration list call must return without throwing; the number of
     * headers read, including zero, does not affect the SUCCESS status.
     */
    private void testIntegrationDirectory(TestConfigurationResultV1.Test testEntry, Agent agent) {
        if (agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
            log.debug("Agent {} Configuration Test. Directory WS API Access Test was skipped because agent is decentral.",
                agent.getSystemId()
            );
            testEntry.setErrorMsg("Skipped because agent is configured as a decentral adapter engine.");
            testEntry.setStatus(TestConfigurationResultV1.Status.REJECTED);
            testEntry.setFinished(true);
            return;
        }

        try {
            ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
            List<MessageHeaderID> integrationDirectoryResponse = getIntegratedConfigurationList(connectionProperties);
            log.debug("Agent {} Configuration Test. {} ICO headers were read successfully",
                agent.getSystemId(), integrationDirectoryResponse.size());
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
            testEntry.setFinished(true);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Error occurred while accessing integration directory.",
                agent.getSystemId(), ex);
            testEntry.setErrorMsg(String.format("%s: Error while accessing integration directory", agent.getSystemId()) + ":\n" + ex.getMessage());
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setFinished(true);
        }
    }

    /**
     * Calls getLoggedMessageBytes with a fixed key string and the literal "AM". Only completing
     * without an exception counts; the returned bytes are not inspected.
     */
    private void testGetLoggedMessageBytesWS(TestConfigurationResultV1.Test testEntry, String systemId, ConnectionProperties connectionProperties) {
        try {
            adapterMessageMonitorClient.getLoggedMessageBytes(connectionProperties, "7dbb7505-dac5-4f1b-a4ec-72a6a9fab045\\OUTBOUND\\7537450\\EO\\0\\", "AM");
            log.debug("Agent {} Configuration Test. getLoggedMessageBytes WS was successfully accessed.",
                systemId);
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
            testEntry.setFinished(true);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Error occurred while accessing getLoggedMessageBytes WS.",
                systemId, ex);
            // When the exception message contains "No operation found", the explanation about the
            // missing operation is inserted before the raw message; otherwise only the raw message
            // follows the prefix.
            testEntry.setErrorMsg(String.format("%s: Error while accessing getLoggedMessageBytes WS%s", systemId, ex.getMessage() != null && ex.getMessage().contains("No operation found") ?
                ". Method getLoggedMessageBytes wasn't found in the AdapterMessageMonitoringVi web service on the agent system. Seems that agent system doesn't have related patch. See SAP note 2437778 to get more information" : "") + ":\n" + ex.getMessage());
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setFinished(true);
        }
    }

    /**
     * Success means the dual stack tester returned without throwing. ExceptionUtils.getMessage
     * prefixes the short class name, so even an exception with a null message yields readable
     * text.
     */
    private void testDualStackPing(TestConfigurationResultV1.Test testEntry, Agent agent) {
        try {
            dualStackTester.testDualStackPing(agent);
            log.debug("Agent {} Configuration Test. JCo ping was successful", agent.getSystemId());
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
            testEntry.setFinished(true);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. JCo ping was not successful", agent.getSystemId(), ex);
            testEntry.setErrorMsg("Error occurred while pinging dual stack through JCo: " + ExceptionUtils.getMessage(ex));
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setFinished(true);
        }
    }

    /**
     * Same pattern as the ping check, delegating to the polling call.
     */
    private void testDualStackPolling(TestConfigurationResultV1.Test testEntry, Agent agent) {
        try {
            dualStackTester.testDualStackPolling(agent);
            log.debug("Agent {} Configuration Test. JCo polling was successful", agent.getSystemId());
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
            testEntry.setFinished(true);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. JCo polling was not successful", agent.getSystemId(), ex);
            testEntry.setErrorMsg("Error occurred while polling dual stack through JCo: " + ExceptionUtils.getMessage(ex));
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setFinished(true);
        }
    }

    /**
     * Sends the entry's run id to the recording web service and, when the response code is exactly
     * "SUCCESS", returns the response message as the stored message id. Any other code, or any
     * exception, marks ERROR and returns null, which the caller uses to reject the receive check.
     */
    private String testSavingMessageToTheProdComponentDatabase(TestConfigurationResultV1.Test testEntry, ConnectionProperties connectionProperties, Agent agent) {
        try {
            MessageObjectOut response = recordingClient.testRecording(connectionProperties, testEntry.getTestConfigurationRunId(), webApplicationIdSupplier.getWebApplicationId(agent.getOrganizationId(), false), IntegrationType.WS_POLLING);
            if ("SUCCESS".equals(response.getResponseCode())) {
                log.debug("Agent {} Configuration Test. Test message was successfully sent to the PROD component's WS and saved in the database. Message id: {}",
                    agent.getSystemId(), testEntry.getTestConfigurationRunId(), response.getResponseMessage());
                testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
                testEntry.setFinished(true);
                return response.getResponseMessage();
            } else {
                log.error("Agent {} Configuration Test. Error on the PROD component while sending message '{}' to the Prod Component database: \n{}",
                    agent.getSystemId(), testEntry.getTestConfigurationRunId(), response.getResponseMessage());
                testEntry.setErrorMsg(String.format("Error on the PROD component while sending message '%s' to the Prod Component database: \n%s",
                        testEntry.getTestConfigurationRunId(), response.getResponseMessage()));
                testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
                testEntry.setFinished(true);
            }
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Error occurred while accessing PROD component's web service.", agent.getSystemId(), ex);
            testEntry.setErrorMsg("Error occurred while accessing PROD component's web service: " + ExceptionUtils.getMessage(ex));
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setFinished(true);
        }
        return null;
    }

    /**
     * Fetches the single stored message by id, then deletes it before the response is examined, so
     * a fetch that reported an error still removes the message. If the fetch throws, the delete is
     * not reached; a failing delete is caught below and marks ERROR even when the fetch worked.
     */
    private void testReceivingMessageFromTheProdComponentDatabaseThroughWs(TestConfigurationResultV1.Test testEntry, ConnectionProperties connectionProperties, Agent agent, String storedMessageId) {
        try {
            GetStoredMessagesOut response = storedMessageClient.getStoredMessages(connectionProperties, webApplicationIdSupplier.getWebApplicationId(agent.getOrganizationId(), false), Collections.singletonList(storedMessageId), null, null, false, true, null, null);
            storedMessageClient.deleteStoredMessages(connectionProperties, Collections.singletonList(storedMessageId));
            if (response.getErrorMessage() == null) {
                // A response with no error message but no stored messages is still an ERROR, since
                // the saved message could not be read back.
                if (CollectionUtils.isEmpty(response.getStoredMessages())) {
                    String errorMsg = String.format("Agent %s Configuration Test. Error error occurred while receiving test message with id %s and content '%s' from Prod component WS: Message wasn't found!",
                        agent.getSystemId(), storedMessageId, testEntry.getTestConfigurationRunId());
                    log.error(errorMsg);
                    testEntry.setErrorMsg(errorMsg);
                    testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
                    testEntry.setFinished(true);
                    return;
                }
                // Only the first stored message is logged, decoded as UTF-8.
                log.debug("Agent {} Configuration Test. Test message was successfully received from the Prod Component WS. Message id: {}, Message: {}",
                    agent.getSystemId(), storedMessageId,
                    new String(response.getStoredMessages().get(0).getPayload(), StandardCharsets.UTF_8)
                );
                testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
                testEntry.setFinished(true);
            } else {
                log.error("Agent {} Configuration Test. Error error occurred while receiving test message with id {} and content '{}' from Prod component WS : \n{}",
                    agent.getSystemId(), storedMessageId, testEntry.getTestConfigurationRunId(), response.getErrorMessage());
                testEntry.setErrorMsg(String.format("Error error occurred while receiving test message with id %s and content '%s' from Prod component WS : \n%s",
                        storedMessageId, testEntry.getTestConfigurationRunId(), response.getErrorMessage()));
                testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
                testEntry.setFinished(true);
            }
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Error occurred while accessing PROD component's web service.", agent.getSystemId(), ex);
            testEntry.setErrorMsg("Error occurred while accessing PROD component's web service: " + ExceptionUtils.getMessage(ex));
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setFinished(true);
        }
    }

    /**
     * Skipped as REJECTED for agents configured as a decentral adapter engine. Missing PI
     * libraries give WARNING rather than ERROR, with a message built from the agent URL. The EJB
     * checks require SUCCESS here, so a WARNING still leaves both of them REJECTED.
     */
    private void testPresenceOfPiLibrariesForDevops(TestConfigurationResultV1.Test testEntry, Agent agent) {
        if (agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
            log.debug("Agent {} Configuration Test. Testing presence of PI libraries for DevOps in classpath was skipped because agent is decentral.",
                agent.getSystemId()
            );
            testEntry.setErrorMsg("Skipped because agent is configured as a decentral adapter engine.");
            testEntry.setStatus(TestConfigurationResultV1.Status.REJECTED);
            testEntry.setFinished(true);
            return;
        }

        List<String> missingPiLibraries = PiDependenciesChecker.checkMissingPiLibraries();
        if (!missingPiLibraries.isEmpty()) {
            log.warn("Agent {} Configuration Test. Testing presence of PI libraries for DevOps in classpath failed.", agent.getSystemId());
            testEntry.setErrorMsg(
                PiDependenciesChecker.createMessageWithDownloadLinks(agent.getUrl())
            );
            testEntry.setStatus(TestConfigurationResultV1.Status.WARNING);
            testEntry.setFinished(true);
        } else {
            log.debug("Agent {} Configuration Test. Testing presence of PI libraries for DevOps in classpath was successful", agent.getSystemId());
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
            testEntry.setFinished(true);
        }
    }

    /**
     * Agents configured as a decentral adapter engine are REJECTED first, whatever the library
     * status. With libraries present, one change list lookup runs in the integration directory
     * registry using two freshly generated random ids. Only returning without
     * RemoteEjbAccessException counts, and the lookup's result is ignored; other exception types
     * are not caught here and leave testConnectionProperties.
     */
    private void testDirectoryEjbApiAccess(TestConfigurationResultV1.Status libraryPresenceStatus,
                                           TestConfigurationResultV1.Test testEntry, Agent agent) {
        if (agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
            log.debug("Agent {} Configuration Test. Directory EJB API access Test was skipped because agent is decentral.",
                agent.getSystemId()
            );
            testEntry.setErrorMsg("Skipped because agent is configured as a decentral adapter engine.");
            testEntry.setStatus(TestConfigurationResultV1.Status.REJECTED);
            testEntry.setFinished(true);
            return;
        }

        try {
            if (libraryPresenceStatus.equals(TestConfigurationResultV1.Status.SUCCESS)) {
                changeListMgmtBeanClient.findOpenChangelistWithObjectByObjectId(UUID.randomUUID().toString(), UUID.randomUUID().toString(), RegistryType.INTEGRATION_DIRECTORY, agent);

                log.debug("Agent {} Configuration Test. Directory EJB API access Test was successful", agent.getSystemId());
                testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
                testEntry.setFinished(true);
            } else {
                log.debug("Agent {} Configuration Test. Directory EJB API access Test was skipped", agent.getSystemId());
                testEntry.setErrorMsg("EJB API Accessibility Test was skipped.");
                testEntry.setStatus(TestConfigurationResultV1.Status.REJECTED);
                testEntry.setFinished(true);
            }
        } catch (RemoteEjbAccessException ex) {
            log.error("Agent {} Configuration Test. Directory EJB API access Test failed", agent.getSystemId(), ex);
            testEntry.setErrorMsg("Directory EJB API access Test failed: " + ex.getMessage());
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setFinished(true);
        }
    }

    /**
     * Mirrors the directory EJB check against the REPOSITORY registry, with its own skip and
     * failure messages.
     */
    private void testEsrEjbApiAccess(TestConfigurationResultV1.Status libraryPresenceStatus,
                                     TestConfigurationResultV1.Test testEntry, Agent agent) {
        if (agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
            log.debug("Agent {} Configuration Test. ESR EJB API Access Test was skipped because agent is decentral.",
                agent.getSystemId()
            );
            testEntry.setErrorMsg("Skipped because agent is configured as a decentral adapter engine.");
            testEntry.setStatus(TestConfigurationResultV1.Status.REJECTED);
            testEntry.setFinished(true);
            return;
        }

        try {
            if (libraryPresenceStatus.equals(TestConfigurationResultV1.Status.SUCCESS)) {
                changeListMgmtBeanClient.findOpenChangelistWithObjectByObjectId(UUID.randomUUID().toString(), UUID.randomUUID().toString(), RegistryType.REPOSITORY, agent);

                log.debug("Agent {} Configuration Test. ESR EJB API Access Test was successful", agent.getSystemId());
                testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
                testEntry.setFinished(true);
            } else {
                log.debug("Agent {} Configuration Test. ESR EJB API Access Test was skipped", agent.getSystemId());
                testEntry.setErrorMsg("ESR EJB API Access Test was skipped.");
                testEntry.setStatus(TestConfigurationResultV1.Status.REJECTED);
                testEntry.setFinished(true);
            }
        } catch (RemoteEjbAccessException ex) {
            log.error("Agent {} Configuration Test. ESR EJB API access Test failed", agent.getSystemId(), ex);
            testEntry.setErrorMsg("ESR EJB API Access Test failed: " + ex.getMessage());
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setFinished(true);
        }
    }

    /**
     * Takes now minus one calendar day in the JVM default zone and prints it as wall-clock time in
     * the agent's zone, with milliseconds and no offset. The same instant prints two hours later
     * for "GMT+02:00" than for "GMT". An unrecognized zone id falls back to GMT, as
     * TimeZone.getTimeZone does.
     */
    private String getDateBefore(String agentTimezone) {
        DateTime dateBefore = new DateTime().minusDays(1);
        FastDateFormat dateFormatWithAgentTimeZone = FastDateFormat.getInstance(
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            TimeZone.getTimeZone(agentTimezone)
        );
        return dateFormatWithAgentTimeZone.format(dateBefore.getMillis());
    }
}
