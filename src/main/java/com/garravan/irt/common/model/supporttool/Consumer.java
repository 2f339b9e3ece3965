/*
 * Persistent alert consumer whose configuration lives in the JSON string additionalData, parsed
 * lazily into an AdditionalData object. Two rules keep the cached object and the string in step:
 * setAdditionalData drops the cache so the next read parses the new JSON, and edits made on the
 * cached object must be written back with serializeAdditionalData before the consumer is saved.
 * The conversion goes through the inherited readJson and writeJson.
 */
package com.garravan.irt.common.model.supporttool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Polls the alerts (or metrics) of one agent; its rules decide who is notified.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = {"deserializedAdditionalData", "agent"})
public class Consumer extends AbstractEntity {

    // JsonIgnore keeps organizationId out of JSON in both directions, so clients neither see nor
    // set it that way.
    @JsonIgnore
    private String organizationId;
    private String name;
    private String agentId;
    private ConsumerType consumerType;
    private Date creationDate;
    private String createdBy;
    private String additionalData;

    // The cache is excluded from JSON and from toString; only the raw additionalData string is
    // serialized.
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    /**
     * Filled on reading for display and alert processing; not stored with the consumer.
     */
    private Agent agent;

    /**
     * Message body of the default rule: the main alert fields as XPath placeholders that the rule
     * evaluator fills from the alert XML. CPI alerts are message processing logs; other platforms
     * send PI-style alert payloads.
     */
    @JsonIgnore
    public String getDefaultMessageTemplate() {
        // This getter can trigger parsing through getDeserializedAdditionalData;
        // Platform.CPI.equals puts a null platform on the non-CPI branch.
        if (Platform.CPI.equals(getDeserializedAdditionalData().getPlatform())) {
            return "Integration flow: {//IntegrationFlowName}\n"
                + "Message ID: {//MessageGuid}\n"
                + "Status: {//Status}";
        }
        // Used for every platform other than CPI, a missing platform included.
        return "Error category: {//ErrCat}\n"
            + "Error code: {//ErrCode}\n"
            + "Error text: {//ErrText}\n"
            + "Message ID: {//MsgId}";
    }

    // JsonIgnore stops Jackson from following this self-reference endlessly during serialization.
    @JsonIgnore
    public Consumer getSelf() {
        return this;
    }

    /**
     * Parsed once and cached; changes reach additionalData only through serializeAdditionalData.
     */
    public AdditionalData getDeserializedAdditionalData() {
        // Example: after setAdditionalData(x), the first call parses x and later calls return that
        // same object until the next setAdditionalData.
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = readJson(additionalData, AdditionalData.class, AdditionalData::new, "Consumer");
        }
        return deserializedAdditionalData;
    }

    public void serializeAdditionalData() {
        // If nothing is cached yet, the current string is parsed first, so a call with no prior
        // edits re-emits the parsed content through writeJson.
        additionalData = writeJson(getDeserializedAdditionalData(), "Consumer");
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache first makes the next getter reparse the new string; without it, stale
        // settings would be returned and written back by serializeAdditionalData.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    @Getter
    @Setter
    @ToString
    public static class AdditionalData implements Serializable {

        /**
         * Decides which default message template the consumer uses.
         */
        private Platform platform;
        /**
         * Message processing log filter selecting the alerts; not used by metric consumers.
         */
        private String condition;
        private List<ThresholdRule> thresholdRules;
        private String runtimeLocationId;

        /**
         * Metric consumers are driven by threshold rules, so their condition is cleared.
         */
        public void setConditionIfItIsNotMetricConsumer(String condition, ConsumerType consumerType) {
            // Example: METRIC_CONSUMER with condition "X" stores null; any other type, null
            // included, stores "X".
            this.condition = ConsumerType.METRIC_CONSUMER.equals(consumerType) ? null : condition;
        }
    }

    /**
     * Raises an alert when the named metric exceeds the threshold.
     */
    @Getter
    @Setter
    @ToString
    public static class ThresholdRule implements Serializable {

        private String metric;
        /**
         * Primitive double, so an unset threshold reads as 0.0.
         */
        private double threshold;
    }
}
