// Stands in for the maker's client library (com.garravan.integration, cloud TPM): written from its callers.
package com.garravan.integration.tpm.entity;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * The payload that creates a trading partner, communication partner or subsidiary. The profile and
 * its address are always present.
 */
@Getter
@Setter
@RequiredArgsConstructor
public class CreateBusinessEntityRequest {

    private final String artifactType;
    private String name;
    private String shortName;
    private String webURL;
    private Profile profile = new Profile();

    @Getter
    @Setter
    public static class Profile {

        private String partnerType;
        private Address address = new Address();
    }

    @Getter
    @Setter
    public static class Address {

        private String countryCode;
        private String cityName;
        private String poBox;
        private String poBoxPostalCode;
        private String streetName;
        private String houseNumber;
        private String streetPostalCode;
    }
}
