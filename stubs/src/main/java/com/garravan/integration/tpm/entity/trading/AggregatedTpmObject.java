// Stands in for the maker's client library (com.garravan.integration, cloud TPM): written from its callers.
package com.garravan.integration.tpm.entity.trading;

import com.garravan.integration.tpm.entity.AdministrativeData;
import com.garravan.integration.tpm.entity.trading.verbose.TpmObjectDetails;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A business entity with all its parts: details, systems, identifiers, the channels of each system and
 * the optional profile configuration.
 */
@Getter
@Setter
@NoArgsConstructor
public class AggregatedTpmObject {

    private TpmObjectDetails tpmObjectDetails;
    private List<System> systems = new ArrayList<>();
    private List<Identifier> identifiers = new ArrayList<>();
    private Map<String, List<Channel>> systemIdToChannels = new LinkedHashMap<>();
    private TpmObjectDetails profileConfiguration;

    /**
     * The administrative data of the part changed last, or null when no part has any.
     */
    public AdministrativeData resolveLatestAdministrativeData() {
        Stream<AdministrativeData> parts = Stream.of(
            Stream.of(tpmObjectDetails, profileConfiguration).filter(Objects::nonNull).map(TpmObjectDetails::getAdministrativeData),
            systems.stream().map(System::getAdministrativeData),
            identifiers.stream().map(Identifier::getAdministrativeData),
            systemIdToChannels.values().stream().flatMap(List::stream).map(Channel::getAdministrativeData)
        ).flatMap(s -> s);
        return parts.filter(data -> data != null && data.getModifiedAt() != null)
            .max(Comparator.comparing(AdministrativeData::getModifiedAt))
            .orElse(null);
    }
}
