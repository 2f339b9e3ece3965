/*
 * Holds sender and receiver communication settings and checks them in separate steps through a
 * Validator parameterised with IllegalArgumentException. The sender and receiver checks require
 * the adapter type, name and alias prefix, then add rules that depend on the adapter type and the
 * tracked object type. The AS2 user name and functional acknowledgement checks apply only to
 * company or subsidiary types. Each method checks only its own fields, so the caller decides which
 * of them to run.
 */
package com.garravan.irt.service.b2b.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.Validator;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CommunicationsParametersDto {

    private String senderAdapterType;

    private String senderCommunicationName;

    private String senderCommunicationAliasPrefix;

    private String senderAs2PartnerId;

    private String senderAs2UserNameForSecurityCorrelation;

    private String senderAs2UserNameForBtpAuthentication;

    private String receiverAdapterType;

    private String receiverCommunicationName;

    private String receiverCommunicationAliasPrefix;

    private String receiverProcessDirectUrl;

    private String as2FunctionalAcknowledgementsSenderName;

    private String as2FunctionalAcknowledgementsSenderAlias;

    public void validateSenderSide(Validator<IllegalArgumentException> validator, TrackedObjectType trackedObjectType) {
        validator.requireStringIsNotBlank(senderAdapterType, "senderAdapterType must be defined");
        validator.requireStringIsNotBlank(senderCommunicationName, "senderCommunicationName must be defined");
        validator.requireStringIsNotBlank(senderCommunicationAliasPrefix, "senderCommunicationAliasPrefix must be defined");
        // For partner profile types using AS2, the partner ID must be 1 to 60 characters drawn
        // from letters, digits and ._~@-; e.g. "AB-01" passes, while null, an empty string or a
        // 61-character ID fails.
        if (TrackedObjectType.isTpmPartnerProfileType(trackedObjectType) && "AS2".equals(senderAdapterType)) {
            validator.requireConditionIsMet(
                    () -> senderAs2PartnerId != null && senderAs2PartnerId.matches("^[A-Za-z0-9._~@-]{1,60}$"),
                    "AS2 Partner ID must contain characters from [A-Za-z0-9._~@-] and should be less than 60 characters in length"
            );
        }
        // Company or subsidiary AS2 senders need only the BTP authentication user name here; the
        // security correlation user name is checked by validateSenderAs2UserNameParameters.
        if (TrackedObjectType.isTpmCompanyOrSubsidiary(trackedObjectType) && "AS2".equals(senderAdapterType)) {
            validator.requireStringIsNotBlank(senderAs2UserNameForBtpAuthentication, "senderAs2UserNameForBtpAuthentication must be defined");
        }
    }

    public void validateReceiverSide(Validator<IllegalArgumentException> validator) {
        validator.requireStringIsNotBlank(receiverAdapterType, "receiverAdapterType must be defined");
        validator.requireStringIsNotBlank(receiverCommunicationName, "receiverCommunicationName must be defined");
        validator.requireStringIsNotBlank(receiverCommunicationAliasPrefix, "receiverCommunicationAliasPrefix must be defined");
        // Only the Process_Direct adapter type needs a target URL; the comparison is exact and
        // case-sensitive.
        if ("Process_Direct".equals(receiverAdapterType)) {
            validator.requireStringIsNotBlank(receiverProcessDirectUrl, "receiverProcessDirectUrl must be defined");
        }
    }

    /**
     * Requires both AS2 user names for company or subsidiary types and does nothing for other
     * types, whatever the adapter type.
     */
    public void validateSenderAs2UserNameParameters(Validator<IllegalArgumentException> validator, TrackedObjectType trackedObjectType) {
        if (TrackedObjectType.isTpmCompanyOrSubsidiary(trackedObjectType)) {
            validator.requireStringIsNotBlank(senderAs2UserNameForBtpAuthentication, "senderAs2UserNameForBtpAuthentication must be defined");
            validator.requireStringIsNotBlank(senderAs2UserNameForSecurityCorrelation, "senderAs2UserNameForSecurityCorrelation must be defined");
        }
    }

    public void validateAs2FunctionalAcknowledgementsParameters(Validator<IllegalArgumentException> validator, TrackedObjectType trackedObjectType) {
        if (TrackedObjectType.isTpmCompanyOrSubsidiary(trackedObjectType)) {
            validator.requireStringIsNotBlank(as2FunctionalAcknowledgementsSenderName, "as2FunctionalAcknowledgementsSenderName must be defined");
            validator.requireStringIsNotBlank(as2FunctionalAcknowledgementsSenderAlias, "as2FunctionalAcknowledgementsSenderAlias must be defined");
        }
    }
}
