/*
 * Holds a mutable, serializable lookup outcome whose equality and hash cover all three fields.
 * invalid starts false and reasonOfInvalidState starts null until a setter is called.
 */
package com.garravan.irt.testing.polling.pi.dto;

import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A message group found in the PI message monitor: its root message and, when the group can't be
 * polled, why.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class MessageGroupLookupResult implements Serializable {

    private AdapterFrameworkIrtData rootAfd;
    private boolean invalid;
    private String reasonOfInvalidState;
}
