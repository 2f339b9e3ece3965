/*
 * Groups systems, identifiers and lists of channels keyed by string, set through the all-arguments
 * constructor and read through getters.
 */
package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.Identifier;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class PartnerProfileData {

    private List<com.garravan.integration.tpm.entity.trading.System> systems;
    private List<Identifier> identifiers;
    private Map<String, List<Channel>> systemIdToChannelsMap;

}
