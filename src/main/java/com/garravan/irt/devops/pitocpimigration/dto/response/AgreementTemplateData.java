/*
 * Read-only carrier of systems, identifiers, B2B scenarios and per-system channels: Lombok builds
 * one constructor taking every field in declaration order, and values can only be read back
 * through getters, with no setters.
 */
package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.integration.tpm.entity.B2BScenarioInAgreementTemplate;
import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.Identifier;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class AgreementTemplateData {

    private List<com.garravan.integration.tpm.entity.trading.System> systems;
    private List<Identifier> identifiers;
    private List<B2BScenarioInAgreementTemplate> b2bScenarios;
    /**
     * String keys are system ids, and each maps to that id's channels, so channels are looked up
     * per system rather than kept in one flat list.
     */
    private Map<String, List<Channel>> systemIdToChannelsMap;
}
