package com.garravan.irt.devops.operations.deployment.deploymentprocess.execution;

/**
 * An iFlow to undeploy is not deployed: there is nothing to wait for.
 */
class RuntimeArtifactNotDeployedException extends RuntimeException {
}
