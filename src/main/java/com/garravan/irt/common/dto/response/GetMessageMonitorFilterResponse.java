/*
 * Returns a stored message monitor filter with whether the caller may see payloads. Both are final
 * and set once through the constructor.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.MessageMonitorFilter;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class GetMessageMonitorFilterResponse {

    private final MessageMonitorFilter messageMonitorFilter;
    private final boolean canSeePayloads;
}
