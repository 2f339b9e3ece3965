/*
 * Holds the data needed to create a business entity in one request: names, address, system typing,
 * communications parameters and partner identifiers. Lombok generates the accessors and toString,
 * except the type system version getter, which is written out. The validate method records its own
 * checks, the communications parameter checks and the inherited common checks in one Validator. It
 * throws only at the end.
 */
package com.garravan.irt.service.b2b.api;

import com.garravan.integration.tpm.entity.trading.SystemType;
import com.garravan.integration.tpm.entity.trading.TypeSystem;
import com.garravan.integration.tpm.entity.trading.TypeSystemVersion;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.service.b2b.dto.CommunicationsParametersDto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * callSuper makes the string also include the fields of AbstractBusinessEntityRequest.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class CreateBusinessEntityWithComponentsRequest extends AbstractBusinessEntityRequest {

    private String name;

    private String shortName;

    private String url;

    private String countryName;

    private String countryCode;

    private String cityName;

    private String poBox;

    private String poBoxPostalCode;

    private String streetName;

    private String houseNumber;

    private String streetPostalCode;

    private SystemType systemType;

    private TypeSystem typeSystem;

    /**
     * Stays null until the getter runs, and the generated setter can store any list, null
     * included.
     */
    private List<TypeSystemVersion> typeSystemVersions;

    private CommunicationsParametersDto communicationsParameters;

    private String sapIdentifier;

    private String dunsIdentifier;

    private String gs1GlnIdentifier;

    private String mutuallyDefinedIdentifier;

    private String naIdentifier;

    private String odetteIdentifier;

    /**
     * Creates the list on first access so callers never get null and items they add stay in this
     * request.
     */
    public List<TypeSystemVersion> getTypeSystemVersions() {
        if (typeSystemVersions == null) {
            typeSystemVersions = new ArrayList<>();
        }
        return typeSystemVersions;
    }

    public void validate() {
        // Errors are raised as IllegalArgumentException, with messages starting with this class
        // name.
        Validator<IllegalArgumentException> validator = new Validator<>(
            IllegalArgumentException::new,
            true,
            "CreateBusinessEntityWithComponentsRequest is not valid: "
        );

        // Each check registers its error; whether anything is thrown is decided only by
        // throwIfAtLeastOneErrorRegistered at the end.
        validator.requireStringIsNotBlank(getAgentId(), "agentId must be defined");
        // A null trackedObjectType is not the cloud partner value, so typeSystem is still required
        // in that case.
        validator.requireObjectIsNotNull(getTrackedObjectType(), "trackedObjectType must be defined");
        validator.requireStringIsNotBlank(name, "name must be defined");
        validator.requireStringIsNotBlank(shortName, "shortName must be defined");

        validator.requireStringIsNotBlank(countryCode, "countryCode must be defined");
        validator.requireStringIsNotBlank(countryName, "countryName must be defined");

        validator.requireObjectIsNotNull(systemType, "systemType must be defined");

        // Cloud communication partners are the only tracked type allowed without a typeSystem.
        if (getTrackedObjectType() != TrackedObjectType.CLOUD_COMMUNICATION_PARTNER) {
            validator.requireObjectIsNotNull(typeSystem, "typeSystem must be defined");
        }

        // This only records an error and does not stop, which is why the block below needs its own
        // null guard to avoid a NullPointerException.
        validator.requireObjectIsNotNull(communicationsParameters, "communicationsParameters must be defined");
        // Both sender and receiver sides are always checked here when parameters are given, unlike
        // the communications request, where each side is optional.
        if (communicationsParameters != null) {
            communicationsParameters.validateSenderSide(validator, getTrackedObjectType());
            communicationsParameters.validateReceiverSide(validator);
            // The AS2 user name and functional acknowledgement checks run only in this request,
            // not in the communications request.
            communicationsParameters.validateSenderAs2UserNameParameters(validator, getTrackedObjectType());
            communicationsParameters.validateAs2FunctionalAcknowledgementsParameters(validator, getTrackedObjectType());
        }

        // The inherited checks share this validator, so their errors are reported together with
        // the ones above.
        validateCommonParams(validator);

        // This is the only point where validate can throw.
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
