/*
 * Request body with the editable fields of one consumer, found by id: name, condition, threshold
 * rules and runtime location. It is a plain Lombok bean without logic.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.supporttool.Consumer;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Changes of a consumer; its agent and type stay as they are.
 */
@Getter
@Setter
@ToString
public class UpdateConsumerRequest {

    private String id;
    private String consumerName;
    private String condition;
    private List<Consumer.ThresholdRule> thresholdRules;
    private String runtimeLocationId;
}
