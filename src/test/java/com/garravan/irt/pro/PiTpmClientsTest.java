/*
 * Puts one partner and one agreement into the PI system's TPM state, then checks that each typed
 * client returns only the objects of its own type. The state is looked up by the system key, which
 * is also what the clients receive through the ConnectionProperties.
 */
package com.garravan.irt.pro;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.standin.PiTpmState;
import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.pro.integration.tpm.PiTpmAgreementPiTpmClient;
import com.garravan.irt.pro.integration.tpm.PiTpmPartnerClient;
import com.garravan.irt.pro.integration.tpm.dto.TPMAgreement;
import com.garravan.irt.pro.integration.tpm.dto.TPMPartner;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The PI TPM query clients read the objects of their type that the PI stand-in holds.
 */
class PiTpmClientsTest extends AbstractApplicationTest {

    @Autowired
    private PiTpmPartnerClient partnerClient;
    @Autowired
    private PiTpmAgreementPiTpmClient agreementClient;

    @Test
    void queriesTheObjectsOfTheirType() {
        ConnectionProperties system = piSystem();
        PiTpmState state = PiTpmState.of(system.getSystemKey());
        // The first argument selects which client sees the object. The third is read back as the
        // partner name for a partner and as the description for an agreement.
        state.put("PARTNER", "p1", "Buyer");
        state.put("AGREEMENT", "a1", "Orders from Buyer");

        // containsExactly with one tuple also proves that the agreement is not returned by the
        // partner client.
        assertThat(partnerClient.query(system)).extracting(TPMPartner::getId, TPMPartner::getPartnerName).containsExactly(tuple("p1", "Buyer"));
        assertThat(agreementClient.query(system)).extracting(TPMAgreement::getDescription).containsExactly("Orders from Buyer");
    }
}
