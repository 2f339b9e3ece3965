/*
 * Rewrites system and channel references inside an agreement JSON payload and a B2B scenario JSON
 * payload so they point at the systems and channels held in an EnricherParameters object. The
 * public entry point patches the agreement's partner and company system properties first. It then
 * walks the tracked child objects and, for each B2B scenario, overwrites the sender and receiver
 * system and adapter properties in its business transaction. The scenario's direction decides
 * which side counts as sender and which as receiver. The JSON objects are changed in place and
 * nothing is returned.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.b2b;

import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.System;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@RequiredArgsConstructor
public class AgreementAndB2BScenarioPayloadEnricher {

    /**
     * Holds the parameters by reference; because the holder has setters, values changed after
     * construction are seen on later calls.
     */
    private final EnricherParameters enricherParameters;

    public void updateElementsRelatedToTpmPurpose(
        JSONObject agreementJsonObject,
        JSONObject b2bScenariosJsonObject,
        List<TrackedObject> childObjects
    ) {
        // The two steps touch separate payloads and read only the parameters, so their order does
        // not affect the result.
        updateElementsRelatedToTpmPurposeInAgreementPayload(agreementJsonObject);
        updateElementsRelatedToTpmPurposeInB2BScenarioPayload(b2bScenariosJsonObject, childObjects);
    }

    private void updateElementsRelatedToTpmPurposeInAgreementPayload(JSONObject agreementJsonObject) {
        System partnerProfileSystemRelatedToLandscapePurpose = enricherParameters.getPartnerProfileSystemRelatedToLandscapePurpose();
        if (partnerProfileSystemRelatedToLandscapePurpose != null) {
            // The flag picks the CommunicationPartnerData branch when true and
            // TradingPartnerDetails otherwise. If any level of the path is missing, the Optional
            // is empty and nothing is written; the path is never created.
            Optional.ofNullable(agreementJsonObject.optJSONObject(enricherParameters.isLinkedWithCommunicationPartner() ? "CommunicationPartnerData" : "TradingPartnerDetails"))
                .map(jsonObject -> jsonObject.optJSONObject("IdForSystemInstance"))
                .map(jsonObject -> jsonObject.optJSONObject("Properties"))
                .ifPresent(jsonObject -> {
                    jsonObject.put("Id", partnerProfileSystemRelatedToLandscapePurpose.getId());
                    jsonObject.put("Label_Name", partnerProfileSystemRelatedToLandscapePurpose.getName());
                    jsonObject.put("Label_Purpose", partnerProfileSystemRelatedToLandscapePurpose.getPurpose());
                });

            // The alias goes into the TradingPartnerData branch whatever the flag, so a payload
            // can get the id from one branch and the alias from another.
            Optional.ofNullable(agreementJsonObject.optJSONObject("TradingPartnerData"))
                .map(jsonObject -> jsonObject.optJSONObject("AliasForSystemInstance"))
                .map(jsonObject -> jsonObject.optJSONObject("Properties"))
                .ifPresent(jsonObject ->
                    jsonObject.put("Alias", partnerProfileSystemRelatedToLandscapePurpose.getAlias())
                );
        }

        System companyOrSubsidiarySystemRelatedToLandscapePurpose = enricherParameters.getCompanyOrSubsidiarySystemRelatedToLandscapePurpose();
        if (companyOrSubsidiarySystemRelatedToLandscapePurpose != null) {
            // The company side writes Label_Alias into the same object as the id. The partner side
            // instead puts its alias under TradingPartnerData.
            Optional.ofNullable(agreementJsonObject.optJSONObject("CompanyData"))
                .map(jsonObject -> jsonObject.optJSONObject("SystemInstance"))
                .map(jsonObject -> jsonObject.optJSONObject("Properties"))
                .ifPresent(jsonObject -> {
                    jsonObject.put("Id", companyOrSubsidiarySystemRelatedToLandscapePurpose.getId());
                    jsonObject.put("Label_Alias", companyOrSubsidiarySystemRelatedToLandscapePurpose.getAlias());
                    jsonObject.put("Label_Name", companyOrSubsidiarySystemRelatedToLandscapePurpose.getName());
                    jsonObject.put("Label_Purpose", companyOrSubsidiarySystemRelatedToLandscapePurpose.getPurpose());
                });
        }
    }

    private void updateElementsRelatedToTpmPurposeInB2BScenarioPayload(
        JSONObject b2bScenariosJsonObject,
        List<TrackedObject> childObjects
    ) {
        // Objects of any other type are skipped. For scenario objects the name must contain a '|'
        // for the split below to work; for example the name "A|S1|B" yields the id S1.
        for (TrackedObject childObject : childObjects) {
            if (childObject.getObjectType() != TrackedObjectType.CLOUD_B2B_SCENARIO) {
                continue;
            }
            // the scenario id is the second '|'-separated part of the tracked object name
            String b2bScenarioId = childObject.getName().split("\\|")[1];

            // getJSONArray throws if BusinessTransactions is absent. The array is read again on
            // every scenario, so each lookup sees earlier edits.
            JSONArray businessTransactions = b2bScenariosJsonObject.getJSONArray("BusinessTransactions");
            JSONObject businessTransaction = null;
            // Linear search where the first transaction whose Id equals the scenario id wins;
            // getString throws if a transaction has no Id.
            for (int i = 0; i < businessTransactions.length(); i++) {
                JSONObject currentBusinessTransaction = businessTransactions.getJSONObject(i);
                String id = currentBusinessTransaction.getString("Id");
                if (id.equals(b2bScenarioId)) {
                    businessTransaction = currentBusinessTransaction;
                    break;
                }
            }
            // A scenario with no matching transaction in the payload is ignored rather than
            // reported.
            if (businessTransaction == null) {
                continue;
            }
            // Only the first activity is patched. An empty or missing activities array, or any
            // missing level below it, yields null and skips the scenario.
            JSONObject choreographyProperties = Optional.ofNullable(businessTransaction.optJSONArray("BusinessTransactionActivities"))
                .filter(jsonObjects -> !jsonObjects.isEmpty())
                .map(jsonObjects -> jsonObjects.optJSONObject(0))
                .map(jsonObject -> jsonObject.optJSONObject("ChoreographyProperties"))
                .map(jsonObject -> jsonObject.optJSONObject("Properties"))
                .orElse(null);

            if (choreographyProperties == null) {
                continue;
            }

            System newSenderSystem;
            System newReceiverSystem;
            List<Channel> newSenderChannels;
            List<Channel> newReceiverChannels;

            // INBOUND means the partner sends and the company receives; every other direction
            // value takes the else branch with the roles swapped.
            if (childObject.getDeserializedAdditionalData().getB2bScenarioDirection() == B2BScenarioMetadata.Direction.INBOUND) {
                newSenderSystem = enricherParameters.getPartnerProfileSystemRelatedToLandscapePurpose();
                newReceiverSystem = enricherParameters.getCompanyOrSubsidiarySystemRelatedToLandscapePurpose();
                newSenderChannels = enricherParameters.getPartnerProfileChannelsRelatedToLandscapePurpose();
                newReceiverChannels = enricherParameters.getCompanyOrSubsidiaryChannelsRelatedToLandscapePurpose();
            } else {
                newSenderSystem = enricherParameters.getCompanyOrSubsidiarySystemRelatedToLandscapePurpose();
                newReceiverSystem = enricherParameters.getPartnerProfileSystemRelatedToLandscapePurpose();
                newSenderChannels = enricherParameters.getCompanyOrSubsidiaryChannelsRelatedToLandscapePurpose();
                newReceiverChannels = enricherParameters.getPartnerProfileChannelsRelatedToLandscapePurpose();
            }

            // Each of the four sections is looked up on its own; a missing section becomes null
            // and the helper then leaves it untouched.
            JSONObject senderSystemProperties = Optional.ofNullable(choreographyProperties.optJSONObject("SENDER_SYSTEM"))
                .map(jsonObject -> jsonObject.optJSONObject("Properties"))
                .orElse(null);
            updateSystemProperties(senderSystemProperties, newSenderSystem);

            JSONObject receiverSystemProperties = Optional.ofNullable(choreographyProperties.optJSONObject("RECEIVER_SYSTEM"))
                .map(jsonObject -> jsonObject.optJSONObject("Properties"))
                .orElse(null);
            updateSystemProperties(receiverSystemProperties, newReceiverSystem);

            JSONObject senderAdapterProperties = Optional.ofNullable(choreographyProperties.optJSONObject("SENDER_ADAPTER"))
                .map(jsonObject -> jsonObject.optJSONObject("Properties"))
                .orElse(null);
            updateChannels(senderAdapterProperties, newSenderChannels);

            JSONObject receiverAdapterProperties = Optional.ofNullable(choreographyProperties.optJSONObject("RECEIVER_ADAPTER"))
                .map(jsonObject -> jsonObject.optJSONObject("Properties"))
                .orElse(null);
            updateChannels(receiverAdapterProperties, newReceiverChannels);
        }
    }

    /**
     * Used for both sender and receiver despite the parameter name. Nothing is written if either
     * argument is null. When a getter returns null, org.json's put removes that key instead of
     * storing a null.
     */
    private void updateSystemProperties(JSONObject systemProperties, System newSenderSystem) {
        if (systemProperties == null || newSenderSystem == null) {
            return;
        }
        systemProperties.put("SystemInstanceId", newSenderSystem.getId());
        systemProperties.put("SystemInstanceAlias", newSenderSystem.getAlias());
        systemProperties.put("Label_SystemInstanceName", newSenderSystem.getName());
        systemProperties.put("Label_Purpose", newSenderSystem.getPurpose());
    }

    /**
     * A null or empty channel list leaves the adapter unchanged. optString returns an empty string
     * for a missing key, and the isNotEmpty checks then skip that lookup.
     */
    private void updateChannels(JSONObject adapterProperties, List<Channel> newChannels) {
        if (adapterProperties == null || CollectionUtils.isEmpty(newChannels)) {
            return;
        }
        String communicationChannelTemplateAlias = adapterProperties.optString("CommunicationChannelTemplateAlias");
        if (StringUtils.isNotEmpty(communicationChannelTemplateAlias)) {
            for (Channel channel : newChannels) {
                // The first channel whose alias equals the template alias supplies the id and
                // name. If nothing matches, the existing id and label stay as they were.
                if (channel.getAlias().equals(communicationChannelTemplateAlias)) {
                    adapterProperties.put("CommunicationChannelTemplateId", channel.getId());
                    adapterProperties.put("Label_CommunicationChannelTemplateName", channel.getName());
                    break;
                }
            }
        }

        // The functional acknowledgement template is resolved the same way from the same channel
        // list, independently of the main template.
        String ccTForSenderFunctionalACKAlias = adapterProperties.optString("CCTForSenderFunctionalACKAlias");
        if (StringUtils.isNotEmpty(ccTForSenderFunctionalACKAlias)) {
            for (Channel channel : newChannels) {
                if (channel.getAlias().equals(ccTForSenderFunctionalACKAlias)) {
                    adapterProperties.put("CCTForSenderFunctionalACKId", channel.getId());
                    adapterProperties.put("Label_CCTForSenderFunctionalACKName", channel.getName());
                    break;
                }
            }
        }
    }

    /**
     * Mutable holder filled by the caller through Lombok setters; any field may be left unset. A
     * null system skips that side's system writes, and a null channel list skips channel matching.
     */
    @Getter
    @Setter
    @ToString
    public static class EnricherParameters {

        /**
         * Defaults to false, which routes the agreement's id and labels into
         * TradingPartnerDetails.
         */
        private boolean linkedWithCommunicationPartner;
        private System partnerProfileSystemRelatedToLandscapePurpose;
        private System companyOrSubsidiarySystemRelatedToLandscapePurpose;
        private List<Channel> partnerProfileChannelsRelatedToLandscapePurpose;
        private List<Channel> companyOrSubsidiaryChannelsRelatedToLandscapePurpose;
    }
}
