/*
 * Request to update a rule: every field of CreateRuleRequest plus the id of the rule to change.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class UpdateRuleRequest extends CreateRuleRequest {

    private String id;
}
