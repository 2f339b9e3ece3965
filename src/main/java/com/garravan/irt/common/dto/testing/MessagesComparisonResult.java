/*
 * Immutable outcome of comparing an actual message with the expected one: a success flag and an
 * error message, both set once through the constructor.
 */
package com.garravan.irt.common.dto.testing;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Whether an actual message could be compared with the expected one, and why not otherwise.
 */
@Getter
@ToString
@AllArgsConstructor
public class MessagesComparisonResult {

    private final boolean comparedSuccessfully;
    private final String errorMessage;
}
