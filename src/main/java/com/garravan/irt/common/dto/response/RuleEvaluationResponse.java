/*
 * A plain Lombok bean. Status is a primitive boolean and reads false until it is set.
 */
package com.garravan.irt.common.dto.response;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Result of trying a rule on its test XML: the built subject and message, or why it failed.
 */
@Getter
@Setter
@ToString
public class RuleEvaluationResponse {

    private boolean status;
    private String subject;
    private String message;
    private String errorMessage;
}
