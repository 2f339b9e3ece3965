/*
 * Sets the single entry point that every polling strategy implements: given a root entry, return
 * the filled group.
 */
package com.garravan.irt.testing.polling.pi.strategy;

import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.testing.polling.pi.dto.PiMessageGroup;

/**
 * Polls the messages of one PI message group, starting from its root message entry, the way the
 * scenario's processing type requires.
 */
public interface MessageGroupPollingStrategy {

    PiMessageGroup pollMessageGroup(AdapterFrameworkIrtData rootAfd);
}
