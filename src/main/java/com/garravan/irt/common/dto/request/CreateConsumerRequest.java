/*
 * Request holder for a new consumer on an agent system. The threshold rules reuse
 * Consumer.ThresholdRule, and condition and runtimeLocationId are plain strings taken as given.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.ConsumerType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CreateConsumerRequest {

    private String agentSystemId;
    private String consumerName;
    private ConsumerType consumerType;
    private String condition;
    private List<Consumer.ThresholdRule> thresholdRules;
    private String runtimeLocationId;
}
