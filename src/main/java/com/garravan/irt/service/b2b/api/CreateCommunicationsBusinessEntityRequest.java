/*
 * Request for creating communications for a business entity, carrying the entity and parent
 * company ids, target system ids and communications parameters. validate runs each check against
 * one Validator and throws only at the end, so a caller sees every problem from a single call.
 */
package com.garravan.irt.service.b2b.api;

import com.garravan.irt.common.util.Validator;
import com.garravan.irt.service.b2b.dto.CommunicationsParametersDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString(callSuper = true)
public class CreateCommunicationsBusinessEntityRequest extends AbstractBusinessEntityRequest {

    private String businessEntityId;

    private String parentCompanyId;

    private List<String> systemIds;

    private CommunicationsParametersDto communicationsParameters;

    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(
            IllegalArgumentException::new,
            true,
            "CreateBusinessEntityWithComponentsRequest is not valid: "
        );

        validator.requireStringIsNotBlank(getAgentId(), "agentId must be defined");
        validator.requireObjectIsNotNull(getTrackedObjectType(), "trackedObjectType must be defined");
        validator.requireStringIsNotBlank(businessEntityId, "businessEntityId must be defined");
        validator.requireCollectionIsNotEmpty(systemIds, "systemIds must be defined");
        validator.requireObjectIsNotNull(communicationsParameters, "communicationsParameters must be defined");
        // The null guard keeps this condition from failing when communicationsParameters is
        // missing, since the null check above already reports that case. A sender type set with a
        // blank receiver type passes.
        validator.requireConditionIsMet(
            () -> communicationsParameters == null
                || StringUtils.isNotBlank(communicationsParameters.getSenderAdapterType())
                || StringUtils.isNotBlank(communicationsParameters.getReceiverAdapterType()),
            "Sender or Receiver parameters (or both) must be presented"
        );
        // Each side is validated only when its adapter type is non-blank, and the sender checks
        // also take the tracked object type.
        if (communicationsParameters != null && StringUtils.isNotBlank(communicationsParameters.getSenderAdapterType())) {
            communicationsParameters.validateSenderSide(validator, getTrackedObjectType());
        }
        if (communicationsParameters != null && StringUtils.isNotBlank(communicationsParameters.getReceiverAdapterType())) {
            communicationsParameters.validateReceiverSide(validator);
        }
        validateCommonParams(validator);

        // Must stay last so that every check above, including the common ones, registers before
        // anything is thrown.
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
