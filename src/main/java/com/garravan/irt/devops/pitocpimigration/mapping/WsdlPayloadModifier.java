/*
 * Gives a converted mapping the WSDL it should ship: a shared WSDL from the tenant with the same
 * resource name when the registry matches one, otherwise the WSDL as given.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;

/**
 * The WSDL an external definition was imported from, as the migrated iFlow gets it: the shared
 * WSDL of the same file name on the CPI tenant when the registry finds one to reuse, else the
 * WSDL itself.
 */
public class WsdlPayloadModifier {

    /**
     * When withSharedArtifactRegistry is never called, all three fields stay null and
     * adjustWsdlPayload returns its input unchanged.
     */
    private SharedArtifactRegistry sharedArtifactRegistry;
    private String resourceName;
    private String piObjectName;

    /**
     * The registry may be null.
     */
    public WsdlPayloadModifier withSharedArtifactRegistry(SharedArtifactRegistry sharedArtifactRegistry, String resourceName, String piObjectName) {
        this.sharedArtifactRegistry = sharedArtifactRegistry;
        this.resourceName = resourceName;
        this.piObjectName = piObjectName;
        return this;
    }

    public byte[] adjustWsdlPayload(byte[] wsdlPayload) {
        if (sharedArtifactRegistry != null) {
            // The WSDL is looked up as a SCHEMA artifact, with the external definition as the
            // owning PI object.
            byte[] sharedWsdl = sharedArtifactRegistry.matchWithSharedArtifact(resourceName, TrackedObjectType.SCHEMA, piObjectName, TrackedObjectType.EXTERNAL_DEFINITION);
            if (sharedWsdl != null) {
                return sharedWsdl;
            }
        }
        return wsdlPayload;
    }
}
