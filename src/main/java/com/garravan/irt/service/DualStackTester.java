/*
 * Both dual-stack checks always fail at once with an ApplicationException naming the agent's
 * system id; nothing is contacted.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;

import org.springframework.stereotype.Service;

/**
 * Checks the connection to the ABAP stack of a dual-stack PI system through the SAP Java Connector
 * (JCo). JCo is SAP's own library, which no registry serves and this program doesn't ship, so both
 * checks report it as missing.
 */
@Service
public class DualStackTester {

    public void testDualStackPing(Agent agent) {
        throw jcoIsMissing(agent);
    }

    public void testDualStackPolling(Agent agent) {
        throw jcoIsMissing(agent);
    }

    /**
     * Built and returned rather than thrown here, so each check writes throw jcoIsMissing(agent)
     * and the message lives in one place.
     */
    private static ApplicationException jcoIsMissing(Agent agent) {
        return new ApplicationException(String.format(
            "The dual stack of %s can't be reached: the SAP Java Connector (sapjco3) is not in the runtime classpath", agent.getSystemId()));
    }
}
