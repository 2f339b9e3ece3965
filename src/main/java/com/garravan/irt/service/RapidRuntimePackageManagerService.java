/*
 * Installs the helper integration flows (script executor, XSLT executor and RFC proxy) into one
 * shared package on an agent's integration tenant. Each deploy method first resolves the package's
 * external id, creating the package if none with the technical name exists. It then uploads the
 * flow bundle through createOrUpdateIflow and starts deployment. Bundles come from classpath zips,
 * except the XSLT flow, whose bundle is supplied by the caller. Script executor deployment uses
 * the design-time call and returns without waiting. XSLT and RFC deployments go through the public
 * API and are polled until the runtime artifact reports STARTED.
 */
package com.garravan.irt.service;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateOrUpdatePackageRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.util.CpiIntegrationConstants;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.hcp.integration.client.CpiClientsDecorator;

import java.io.IOException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class RapidRuntimePackageManagerService {

    public static final String RAPID_RUNTIME_PACKAGE_TECHNICAL_NAME = CpiIntegrationConstants.buildIrtPackageTechnicalName("RapidRuntime");
    public static final String RAPID_RUNTIME_PACKAGE_DISPLAYED_NAME = CpiIntegrationConstants.buildIrtPackageDisplayName("Rapid Runtime");
    public static final String SCRIPT_EXECUTOR_TECHNICAL_NAME = "ScriptExecutor";
    public static final String XSLT_EXECUTOR_TECHNICAL_NAME = "XSLT_Executor";
    public static final String RFC_PROXY_TECHNICAL_NAME = "RFC_Proxy";
    /**
     * Both values are milliseconds: 300000 is five minutes, matching the failure message, and each
     * poll waits 2000.
     */
    private static final long MAX_IFLOW_DEPLOYMENT_TIMEOUT = 300000L;
    private static final long SLEEP_TIMEOUT_FOR_IFLOW_DEPLOYMENT = 2000L;

    private final AgentDao agentDao;
    private final RequestContextCreationService requestContextCreationService;
    private final IntegrationPackageClient integrationPackageClient;
    private final CpiClientsDecorator cpiClientsDecorator;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final CpiRuntimeArtifactService cpiRuntimeArtifactService;

    /**
     * The zips are injected as Resources and read again on each call through getInputStream.
     */
    private final Resource scriptExecutor;
    private final Resource xsltExecutor;
    private final Resource rfcProxy;

    public RapidRuntimePackageManagerService(AgentDao agentDao,
                                             RequestContextCreationService requestContextCreationService,
                                             IntegrationPackageClient integrationPackageClient,
                                             CpiClientsDecorator cpiClientsDecorator,
                                             CpiIntegrationFlowClient cpiIntegrationFlowClient,
                                             CpiRuntimeArtifactService cpiRuntimeArtifactService,
                                             @Value("classpath:rapid-runtime/ScriptExecutor.zip") Resource scriptExecutor,
                                             @Value("classpath:rapid-runtime/XsltExecutor.zip") Resource xsltExecutor,
                                             @Value("classpath:rapid-runtime/RfcProxy.zip") Resource rfcProxy) {
        this.agentDao = agentDao;
        this.requestContextCreationService = requestContextCreationService;
        this.integrationPackageClient = integrationPackageClient;
        this.cpiClientsDecorator = cpiClientsDecorator;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.cpiRuntimeArtifactService = cpiRuntimeArtifactService;
        this.scriptExecutor = scriptExecutor;
        this.xsltExecutor = xsltExecutor;
        this.rfcProxy = rfcProxy;
    }

    /**
     * The agent is looked up by id within the organization. Unlike the other deploy methods, this
     * one calls deployIFlow with the package and artifact external ids and does not wait for the
     * artifact to start.
     */
    public void deployScriptExecutorIFlow(String agentId, String organizationId) {
        log.debug("#deployScriptExecutorIFlow: agentId = {}, organizationId = {}", agentId, organizationId);
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        String packageExternalId = getRapidRuntimePackageExternalIdOrCreateIfNecessary(agent);
        byte[] bundledModel;
        try {
            bundledModel = IOUtils.toByteArray(scriptExecutor.getInputStream());
        } catch (IOException ex) {
            // Failure to read the bundled zip is rethrown as ApplicationException before anything
            // is uploaded.
            throw new ApplicationException("Can't read ScriptExecutor.zip", ex);
        }
        cpiClientsDecorator.createOrUpdateIflow(
            agent,
            RAPID_RUNTIME_PACKAGE_TECHNICAL_NAME,
            RAPID_RUNTIME_PACKAGE_DISPLAYED_NAME,
            packageExternalId,
            SCRIPT_EXECUTOR_TECHNICAL_NAME,
            "Script Executor",
            "Script Executor",
            bundledModel
        );
        // The flow is read back after the upload to obtain its external id, which the deploy call
        // requires.
        CpiIntegrationObjectData artifactData = cpiClientsDecorator.getIFlow(
            agent,
            RAPID_RUNTIME_PACKAGE_TECHNICAL_NAME,
            RAPID_RUNTIME_PACKAGE_DISPLAYED_NAME,
            packageExternalId,
            SCRIPT_EXECUTOR_TECHNICAL_NAME
        );
        cpiIntegrationFlowClient.deployIFlow(
            requestContext,
            packageExternalId,
            artifactData.getExternalId(),
            SCRIPT_EXECUTOR_TECHNICAL_NAME
        );
    }

    /**
     * The caller supplies both the agent and the bundle, for example the model returned by
     * getXsltExecutorIFlowModel.
     */
    public void deployXsltExecutorIFlow(Agent agent, IFlowModel iflowModel) {
        log.debug("#deployXsltExecutorIFlow");
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        String packageExternalId = getRapidRuntimePackageExternalIdOrCreateIfNecessary(agent);
        cpiClientsDecorator.createOrUpdateIflow(
            agent,
            RAPID_RUNTIME_PACKAGE_TECHNICAL_NAME,
            RAPID_RUNTIME_PACKAGE_DISPLAYED_NAME,
            packageExternalId,
            XSLT_EXECUTOR_TECHNICAL_NAME,
            "XSLT Executor",
            "XSLT Executor",
            iflowModel.getBundledModel()
        );
        // The returned task id drives the status polling. A null id makes checkIFlowDeployment
        // rely on the runtime artifact status alone.
        String taskId = cpiIntegrationFlowClient.deployIFlowViaPublicApi(requestContext, XSLT_EXECUTOR_TECHNICAL_NAME);
        waitWhileIFlowGetsDeployed(agent, XSLT_EXECUTOR_TECHNICAL_NAME, taskId);
    }

    public void deployRfcProxyIFlow(Agent agent) {
        log.debug("#deployRfcProxyIFlow");
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        String packageExternalId = getRapidRuntimePackageExternalIdOrCreateIfNecessary(agent);
        byte[] bundledModel;
        try {
            bundledModel = IOUtils.toByteArray(rfcProxy.getInputStream());
        } catch (IOException ex) {
            throw new ApplicationException("Can't read RfcProxy.zip", ex);
        }
        cpiClientsDecorator.createOrUpdateIflow(
            agent,
            RAPID_RUNTIME_PACKAGE_TECHNICAL_NAME,
            RAPID_RUNTIME_PACKAGE_DISPLAYED_NAME,
            packageExternalId,
            RFC_PROXY_TECHNICAL_NAME,
            "RFC Proxy",
            "RFC Proxy",
            bundledModel
        );
        // Deploys the RFC proxy through the public API and waits, with the same polling as the
        // XSLT flow.
        String taskId = cpiIntegrationFlowClient.deployIFlowViaPublicApi(requestContext, RFC_PROXY_TECHNICAL_NAME);
        waitWhileIFlowGetsDeployed(agent, RFC_PROXY_TECHNICAL_NAME, taskId);
    }

    /**
     * Builds an IFlowModel from the packaged XsltExecutor.zip under the XSLT executor technical
     * name.
     */
    public IFlowModel getXsltExecutorIFlowModel() {
        byte[] bundledModel;
        try {
            bundledModel = IOUtils.toByteArray(xsltExecutor.getInputStream());
        } catch (IOException ex) {
            throw new ApplicationException("Can't read XsltExecutor.zip", ex);
        }
        return IFlowModel.create(XSLT_EXECUTOR_TECHNICAL_NAME, bundledModel);
    }

    /**
     * Looks the package up with a TechnicalName filter and uses the first match's external id. If
     * nothing matches, it creates the package with version 1.0 and returns the id from the create
     * call. A new request context is built for each request.
     */
    private String getRapidRuntimePackageExternalIdOrCreateIfNecessary(Agent agent) {
        List<IntegrationPackage> integrationPackages = integrationPackageClient.getIntegrationPackages(
            requestContextCreationService.createRequestContext(agent),
            String.format("TechnicalName eq '%s'", RAPID_RUNTIME_PACKAGE_TECHNICAL_NAME)
        );
        if (integrationPackages.isEmpty()) {
            CreateOrUpdatePackageRequest createOrUpdatePackageRequest = new CreateOrUpdatePackageRequest();
            createOrUpdatePackageRequest.setTechnicalName(RAPID_RUNTIME_PACKAGE_TECHNICAL_NAME);
            createOrUpdatePackageRequest.setDisplayName(RAPID_RUNTIME_PACKAGE_DISPLAYED_NAME);
            createOrUpdatePackageRequest.setShortDescription("Acme Rapid Runtime");
            createOrUpdatePackageRequest.setVersion("1.0");
            return integrationPackageClient.createIntegrationPackage(
                requestContextCreationService.createRequestContext(agent),
                createOrUpdatePackageRequest
            );
        } else {
            return integrationPackages.get(0).getExternalId();
        }
    }

    /**
     * Polls until the deployment succeeds or the time budget runs out. Exceptions from
     * checkIFlowDeployment end the wait at once.
     */
    private void waitWhileIFlowGetsDeployed(Agent agent, String iflowTechnicalName, String taskId) {
        boolean deployedSuccessfully;
        long timePassed = 0L;
        // The time check happens after each poll. After the 150th sleep timePassed is exactly
        // 300000, which still passes the <= test, so up to 151 checks run and the wait lasts about
        // 302 seconds.
        do {
            try {
                // The sleep comes before the first check, so every call waits at least two
                // seconds.
                Thread.sleep(SLEEP_TIMEOUT_FOR_IFLOW_DEPLOYMENT);
                timePassed += SLEEP_TIMEOUT_FOR_IFLOW_DEPLOYMENT;
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the wait and is rethrown as an unchecked
                // exception.
                throw new RuntimeException(e);
            }
            deployedSuccessfully = checkIFlowDeployment(agent, iflowTechnicalName, taskId);
        } while (!deployedSuccessfully && timePassed <= MAX_IFLOW_DEPLOYMENT_TIMEOUT);

        if (!deployedSuccessfully) {
            throw new ApplicationException(String.format("%s IFlow doesn't get deployed within 5 minutes. Please check", iflowTechnicalName));
        }
    }

    /**
     * When a task id is present, DEPLOYING means keep polling, and any status other than SUCCESS
     * throws. Next, the runtime artifact status is checked: ERROR throws, and anything other than
     * STARTED means keep polling.
     */
    private boolean checkIFlowDeployment(Agent testSystemAgent, String iflowTechnicalName, String taskId) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(testSystemAgent);

        if (taskId != null) {
            String deployStatus = cpiIntegrationFlowClient.checkDeploymentStatus(requestContext, taskId);
            if ("DEPLOYING".equals(deployStatus)) {
                return false;
            } else if (!"SUCCESS".equals(deployStatus)) {
                throw new RuntimeException(String.format("Deployment of IFlow %s has failed", iflowTechnicalName));
            }
        }

        IntegrationContent integrationContent = cpiRuntimeArtifactService.getIFlowRuntimeArtifact(iflowTechnicalName, requestContext);
        String integrationRuntimeArtifactStatus = integrationContent.getStatus();

        if ("ERROR".equals(integrationRuntimeArtifactStatus)) {
            throw new RuntimeException(String.format("Deployment of IFlow %s has failed", iflowTechnicalName));
        }

        if (!"STARTED".equals(integrationRuntimeArtifactStatus)) {
            return false;
        }

        return true;
    }
}
