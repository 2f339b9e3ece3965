/*
 * Creates sender and receiver communications for the systems of a trading business entity, plus
 * signature verification configurations for AS2 senders. createCommunications reads the aggregated
 * entity once and, for partner profiles, creates the security configurations first. It then calls
 * createCommunicationsForSystem for each requested system id. The define helpers derive per-system
 * AS2 identifiers from the parameters and the system's purpose, and the enrich helpers write those
 * identifiers, together with a fixed set of common attributes, into the request's attribute map.
 * Every write goes through businessEntityClient, and progress is logged on the process context
 * after each communication is created.
 */
package com.garravan.irt.service.b2b.execution;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.entity.trading.CreateCommunicationRequest;
import com.garravan.integration.tpm.entity.trading.verbose.TpmObjectDetails;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.service.b2b.api.CreateCommunicationsBusinessEntityRequest;
import com.garravan.irt.service.b2b.domain.BusinessEntityProcessAbstractContext;
import com.garravan.irt.service.b2b.domain.CreateCommunicationsProcessContext;
import com.garravan.irt.service.b2b.dto.CommunicationsParametersDto;
import com.garravan.irt.service.supporttool.ConsumerService;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.irt.common.model.enumeration.TrackedObjectType.isTpmCompanyOrSubsidiary;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.isTpmPartnerProfileType;

@Slf4j
@Service
@RequiredArgsConstructor
public class CommunicationsCreationService {

    /**
     * Single gateway for reading the aggregated entity and for creating communications and
     * signature verification configurations; every remote effect in this class goes through it.
     */
    private final BusinessEntityClient businessEntityClient;
    private final ConsumerService consumerService;

    @Transactional
    public void createCommunications(@Body CreateCommunicationsProcessContext createCommunicationsProcessContext) {
        log.debug("#createCommunications: createCommunicationsProcessContext = {}", createCommunicationsProcessContext);
        RequestContext requestContext = createCommunicationsProcessContext.getRequestContext();
        CreateCommunicationsBusinessEntityRequest createCommunicationsRequest = createCommunicationsProcessContext.getRequest();
        // The aggregated object is fetched once and reused for the security configurations, the
        // system lookup map and the entity details passed to every per-system call.
        AggregatedTpmObject aggregatedBusinessEntity = businessEntityClient.getAggregatedTpmObject(requestContext, createCommunicationsRequest);
        // Only partner profiles reach the security configuration step from here, and the callee
        // also requires an AS2 sender adapter for them. The callee's company or subsidiary branch
        // is never taken from this path.
        if (TrackedObjectType.isTpmPartnerProfileType(createCommunicationsProcessContext.getRequest().getTrackedObjectType())) {
            // Receives every system of the aggregated entity, not only the requested system ids,
            // so configurations may be created for systems that get no communication in the loop
            // below.
            createSignatureVerificationConfigurationsForAs2Senders(
                createCommunicationsProcessContext,
                aggregatedBusinessEntity.getTpmObjectDetails(),
                aggregatedBusinessEntity.getSystems(),
                createCommunicationsRequest.getCommunicationsParameters()
            );
        }
        // Indexes the aggregated systems by id so that each requested id resolves to its full
        // System object.
        Map<String, com.garravan.integration.tpm.entity.trading.System> systemsMap = Utils.buildIdToObjectMap(aggregatedBusinessEntity.getSystems(), com.garravan.integration.tpm.entity.trading.System::getId);
        // Processes the requested ids in the request's order. The whole sender and receiver setup
        // for one system finishes before the next system starts.
        for (String systemId : createCommunicationsRequest.getSystemIds()) {
            com.garravan.integration.tpm.entity.trading.System system = systemsMap.get(systemId);
            createCommunicationsForSystem(
                createCommunicationsProcessContext,
                aggregatedBusinessEntity.getTpmObjectDetails(),
                system,
                createCommunicationsRequest.getCommunicationsParameters(),
                requestContext
            );
        }
    }

    /**
     * Creates one signature verification configuration per distinct AS2 id across the given
     * systems. It runs for partner profiles whose sender adapter is exactly "AS2" and for
     * companies or subsidiaries regardless of adapter. For any other tracked type it does nothing,
     * because the inner derivation's exception path cannot be reached.
     */
    public void createSignatureVerificationConfigurationsForAs2Senders(
        BusinessEntityProcessAbstractContext businessEntityProcessAbstractContext,
        TpmObjectDetails businessEntity,
        List<com.garravan.integration.tpm.entity.trading.System> systems,
        CommunicationsParametersDto communicationsParametersDto
    ) {
        TrackedObjectType trackedObjectType = businessEntityProcessAbstractContext.getRequest().getTrackedObjectType();
        if ((isTpmPartnerProfileType(trackedObjectType) && "AS2".equals(communicationsParametersDto.getSenderAdapterType())) || isTpmCompanyOrSubsidiary(trackedObjectType)) {
            // distinct() removes repeated ids before any remote call. For example, with partner id
            // "P1" and systems with purposes Prod, Test and Test, the ids are "p1", "p1_test" and
            // "p1_test", so only two configurations are created.
            systems.stream()
                .map(system -> defineAs2IdForSecurityConfiguration(trackedObjectType, system, communicationsParametersDto))
                .distinct()
                .forEach(as2SecurityConfigurationId -> businessEntityClient.createSignatureVerificationConfiguration(
                    businessEntityProcessAbstractContext,
                    businessEntity,
                    as2SecurityConfigurationId
                ));
        }
    }

    /**
     * Creates up to two communications for one system: a sender when a sender adapter type is set
     * and a receiver when a receiver adapter type is set. The sender is always created first, and
     * a blank type skips that direction entirely.
     */
    public void createCommunicationsForSystem(
        BusinessEntityProcessAbstractContext businessEntityProcessAbstractContext,
        TpmObjectDetails businessEntity,
        com.garravan.integration.tpm.entity.trading.System system,
        CommunicationsParametersDto communicationsParametersDto,
        RequestContext requestContext
    ) {
        // The tracked type decides both the AS2 enrichment branch and the type passed with each
        // create call.
        TrackedObjectType trackedObjectType = businessEntityProcessAbstractContext.getRequest().getTrackedObjectType();
        if (StringUtils.isNotBlank(communicationsParametersDto.getSenderAdapterType())) {
            CreateCommunicationRequest createSenderCommunicationRequest = new CreateCommunicationRequest();
            createSenderCommunicationRequest.setDirection("Sender");
            createSenderCommunicationRequest.setAdapterType(communicationsParametersDto.getSenderAdapterType());
            createSenderCommunicationRequest.setName(communicationsParametersDto.getSenderCommunicationName());
            // The alias combines the prefix with the adapter type. For example, prefix "Main" and
            // adapter "AS2" give "Main AS2 Sender".
            createSenderCommunicationRequest.setAlias(
                String.format("%s %s Sender", communicationsParametersDto.getSenderCommunicationAliasPrefix(), communicationsParametersDto.getSenderAdapterType())
            );

            // The comparison is case-sensitive, so only the exact string "AS2" gets security
            // settings. Other sender adapters are created without enrichment and without the
            // tracked-type check.
            if ("AS2".equals(communicationsParametersDto.getSenderAdapterType())) {
                if (isTpmPartnerProfileType(trackedObjectType)) {
                    enrichAs2CommunicationCreationRequestForPartnerProfile(createSenderCommunicationRequest, system, communicationsParametersDto);
                } else if (isTpmCompanyOrSubsidiary(trackedObjectType)) {
                    enrichAs2CommunicationCreationRequestForCompanyOrSubsidiary(createSenderCommunicationRequest, system, communicationsParametersDto);
                } else {
                    // The exception is thrown before the create call, so no sender is created for
                    // this system. Because the receiver block comes after it, no receiver is
                    // created either.
                    throw new ApplicationException("Unexpected object type %s".formatted(trackedObjectType));
                }
            }

            businessEntityClient.createCommunication(requestContext, businessEntity, trackedObjectType, system, createSenderCommunicationRequest);
            // Progress is logged only after the client call returns, so a failed create leaves no
            // progress message.
            businessEntityProcessAbstractContext.logProgress(String.format("Communication '%s' is created for '%s'", createSenderCommunicationRequest.getName(), system.getName()));
        }
        if (StringUtils.isNotBlank(communicationsParametersDto.getReceiverAdapterType())) {
            CreateCommunicationRequest createReceiverCommunicationRequest = new CreateCommunicationRequest();
            createReceiverCommunicationRequest.setDirection("Receiver");
            createReceiverCommunicationRequest.setAdapterType(communicationsParametersDto.getReceiverAdapterType());
            createReceiverCommunicationRequest.setName(communicationsParametersDto.getReceiverCommunicationName());
            createReceiverCommunicationRequest.setAlias(
                String.format("%s %s Receiver", communicationsParametersDto.getReceiverCommunicationAliasPrefix(), communicationsParametersDto.getReceiverAdapterType())
            );
            if ("Process_Direct".equals(communicationsParametersDto.getReceiverAdapterType())) {
                createReceiverCommunicationRequest.getConfigurationProperties().getAllAttributes().put(
                    "address",
                    new CreateCommunicationRequest.Attribute("", communicationsParametersDto.getReceiverProcessDirectUrl(), true)
                );
            } else {
                // other receiver adapters get a placeholder address derived from the entity's short name
                createReceiverCommunicationRequest.getConfigurationProperties().getAllAttributes().put(
                    "address",
                    new CreateCommunicationRequest.Attribute("", String.format("http://%s.dummy", businessEntity.getShortName().toLowerCase()), true)
                );
            }
            businessEntityClient.createCommunication(requestContext, businessEntity, trackedObjectType, system, createReceiverCommunicationRequest);
            businessEntityProcessAbstractContext.logProgress(String.format("Communication '%s' is created for '%s'", createReceiverCommunicationRequest.getName(), system.getName()));
        }
    }

    /**
     * Creates a single AS2 sender communication for functional acknowledgements, using the name
     * and alias exactly as given. It always applies the CHANNEL security mode, whatever the
     * tracked type, and derives the user account from the BTP authentication user name.
     */
    public void createAs2FunctionalAcknowledgementsCommunication(
        BusinessEntityProcessAbstractContext businessEntityProcessAbstractContext,
        TpmObjectDetails businessEntity,
        com.garravan.integration.tpm.entity.trading.System system,
        CommunicationsParametersDto communicationsParametersDto,
        RequestContext requestContext
    ) {
        CreateCommunicationRequest createSenderCommunicationRequest = new CreateCommunicationRequest();
        createSenderCommunicationRequest.setDirection("Sender");
        createSenderCommunicationRequest.setAdapterType("AS2");
        createSenderCommunicationRequest.setName(communicationsParametersDto.getAs2FunctionalAcknowledgementsSenderName());
        createSenderCommunicationRequest.setAlias(communicationsParametersDto.getAs2FunctionalAcknowledgementsSenderAlias());
        enrichAs2FunctionalAcknowledgementsCommunicationCreationRequestForCompanyOrSubsidiary(createSenderCommunicationRequest, system, communicationsParametersDto);
        businessEntityClient.createCommunication(
            requestContext,
            businessEntity,
            businessEntityProcessAbstractContext.getRequest().getTrackedObjectType(),
            system,
            createSenderCommunicationRequest
        );
        businessEntityProcessAbstractContext.logProgress(String.format("Communication '%s' is created for '%s'", createSenderCommunicationRequest.getName(), system.getName()));
    }

    /**
     * Partner profiles use PROFILE security mode. The derived partner id is stored both on the
     * request and as the "AS2PartnerId" attribute, and it is also used as the common "Alias"
     * attribute.
     */
    private void enrichAs2CommunicationCreationRequestForPartnerProfile(
        CreateCommunicationRequest createSenderCommunicationRequest,
        com.garravan.integration.tpm.entity.trading.System system,
        CommunicationsParametersDto communicationsParametersDto
    ) {
        String as2Id = defineAs2PartnerId(system, communicationsParametersDto);
        createSenderCommunicationRequest.setSecurityConfigurationMode("PROFILE");
        createSenderCommunicationRequest.setAs2PartnerId(as2Id);
        Map<String, CreateCommunicationRequest.Attribute> allAttributes = createSenderCommunicationRequest.getConfigurationProperties().getAllAttributes();
        allAttributes.put("AS2PartnerId", new CreateCommunicationRequest.Attribute("", as2Id, true));
        addCommonAttributesForCommunicationCreationRequest(allAttributes, as2Id);
    }

    /**
     * Companies and subsidiaries use CHANNEL mode with a user account in place of a partner id, so
     * no "AS2PartnerId" attribute is added here.
     */
    private void enrichAs2CommunicationCreationRequestForCompanyOrSubsidiary(
        CreateCommunicationRequest createSenderCommunicationRequest,
        com.garravan.integration.tpm.entity.trading.System system,
        CommunicationsParametersDto communicationsParametersDto
    ) {
        // This name always carries a purpose suffix, even for Prod. For example, user "Hub" on a
        // Prod system gives "hub_prod_user", while the functional acknowledgements variant gives
        // "hub".
        String as2Id = defineAs2UserNameForBtpAuthentication(system, communicationsParametersDto);
        createSenderCommunicationRequest.setSecurityConfigurationMode("CHANNEL");
        createSenderCommunicationRequest.setUserAccount(as2Id);
        Map<String, CreateCommunicationRequest.Attribute> allAttributes = createSenderCommunicationRequest.getConfigurationProperties().getAllAttributes();
        addCommonAttributesForCommunicationCreationRequest(allAttributes, as2Id);
    }

    /**
     * Same shape as the company or subsidiary enrichment. The only difference is the user name
     * derivation, which leaves out the suffix on Prod systems.
     */
    private void enrichAs2FunctionalAcknowledgementsCommunicationCreationRequestForCompanyOrSubsidiary(
        CreateCommunicationRequest createSenderCommunicationRequest,
        com.garravan.integration.tpm.entity.trading.System system,
        CommunicationsParametersDto communicationsParametersDto
    ) {
        String as2Id = defineAs2FunctionalAcknowledgementsUserNameForBtpAuthentication(system, communicationsParametersDto);
        createSenderCommunicationRequest.setSecurityConfigurationMode("CHANNEL");
        createSenderCommunicationRequest.setUserAccount(as2Id);
        Map<String, CreateCommunicationRequest.Attribute> allAttributes = createSenderCommunicationRequest.getConfigurationProperties().getAllAttributes();
        addCommonAttributesForCommunicationCreationRequest(allAttributes, as2Id);
    }

    /**
     * Writes the fixed AS2 channel settings shared by every AS2 variant. put overwrites any
     * existing key of the same name, so calling this last makes these values win over earlier
     * entries with the same key.
     */
    private void addCommonAttributesForCommunicationCreationRequest(
        Map<String, CreateCommunicationRequest.Attribute> allAttributes,
        String as2Id
    ) {
        // The alias is the same derived id that serves as the partner id or user account, so each
        // request's identifiers stay consistent.
        allAttributes.put("Alias", new CreateCommunicationRequest.Attribute("", as2Id, true));
        allAttributes.put("Signature", new CreateCommunicationRequest.Attribute("", "NotRequired", true));
        allAttributes.put("publicKeyAlias", new CreateCommunicationRequest.Attribute("", null, true));
        allAttributes.put("ExtraSection", new CreateCommunicationRequest.Attribute("", "", null));
        allAttributes.put("signatureEncoding", new CreateCommunicationRequest.Attribute("", "binary", true));
        allAttributes.put("mdnProxyType", new CreateCommunicationRequest.Attribute("", "default", true));
        allAttributes.put("mdnLocationID", new CreateCommunicationRequest.Attribute("", null, null));
        allAttributes.put("mdnAuthenticationType", new CreateCommunicationRequest.Attribute("", "None", true));
        allAttributes.put("mdnUserCredentialAlias", new CreateCommunicationRequest.Attribute("", null, true));
    }

    /**
     * Chooses which identifier the signature verification configuration is keyed on. Partner
     * profiles use the partner id, and companies or subsidiaries use the security correlation user
     * name. Both vary by system purpose in the same way.
     */
    private String defineAs2IdForSecurityConfiguration(
        TrackedObjectType trackedObjectType,
        com.garravan.integration.tpm.entity.trading.System system,
        CommunicationsParametersDto communicationsParametersDto
    ) {
        if (isTpmPartnerProfileType(trackedObjectType)) {
            return defineAs2PartnerId(system, communicationsParametersDto);
        } else if (isTpmCompanyOrSubsidiary(trackedObjectType)) {
            return defineAs2UserNameForSecurityCorrelation(system, communicationsParametersDto);
        } else {
            throw new ApplicationException("Unexpected object type %s".formatted(trackedObjectType));
        }
    }

    /**
     * Prod systems get the bare partner id in lower case, and any other purpose is appended after
     * an underscore. For example, "Partner01" with purpose "Test" gives "partner01_test". The
     * "Prod" check is case-sensitive, so "PROD" would be suffixed.
     */
    private String defineAs2PartnerId(com.garravan.integration.tpm.entity.trading.System system, CommunicationsParametersDto communicationsParametersDto) {
        if ("Prod".equals(system.getPurpose())) {
            return communicationsParametersDto.getSenderAs2PartnerId().toLowerCase();
        } else {
            return String.format("%s_%s", communicationsParametersDto.getSenderAs2PartnerId(), system.getPurpose()).toLowerCase();
        }
    }

    /**
     * Follows the same Prod and suffix rule as the partner id, applied to the security correlation
     * user name. For example, "Corr" with purpose "Dev" gives "corr_dev".
     */
    private String defineAs2UserNameForSecurityCorrelation(com.garravan.integration.tpm.entity.trading.System system, CommunicationsParametersDto communicationsParametersDto) {
        if ("Prod".equals(system.getPurpose())) {
            return communicationsParametersDto.getSenderAs2UserNameForSecurityCorrelation().toLowerCase();
        } else {
            return String.format("%s_%s", communicationsParametersDto.getSenderAs2UserNameForSecurityCorrelation(), system.getPurpose()).toLowerCase();
        }
    }

    /**
     * Always formats as name_purpose_user in lower case, with no Prod exception. This value must
     * match the one in the sender's user account setting.
     */
    private String defineAs2UserNameForBtpAuthentication(com.garravan.integration.tpm.entity.trading.System system, CommunicationsParametersDto communicationsParametersDto) {
        return String.format("%s_%s_user", communicationsParametersDto.getSenderAs2UserNameForBtpAuthentication(), system.getPurpose()).toLowerCase();
    }

    /**
     * Follows the same Prod and suffix rule as the partner id, but starts from the BTP
     * authentication user name. The result therefore differs from the regular company sender's
     * user name on every purpose, because it has no "_user" suffix.
     */
    private String defineAs2FunctionalAcknowledgementsUserNameForBtpAuthentication(com.garravan.integration.tpm.entity.trading.System system, CommunicationsParametersDto communicationsParametersDto) {
        if ("Prod".equals(system.getPurpose())) {
            return communicationsParametersDto.getSenderAs2UserNameForBtpAuthentication().toLowerCase();
        } else {
            return String.format("%s_%s", communicationsParametersDto.getSenderAs2UserNameForBtpAuthentication(), system.getPurpose()).toLowerCase();
        }
    }
}
