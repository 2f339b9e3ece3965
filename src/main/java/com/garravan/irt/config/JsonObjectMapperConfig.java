/*
 * Defines the application's default ObjectMapper from the builder that Spring Boot
 * auto-configures, so the configured Jackson properties and registered modules apply to it.
 */
package com.garravan.irt.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

/**
 * The JSON mapper injected as "jsonObjectMapper", built with Spring Boot's Jackson settings; it also
 * serves the web layer.
 */
@Configuration
public class JsonObjectMapperConfig {

    @Bean("jsonObjectMapper")
    @Primary
    public ObjectMapper jsonObjectMapper(Jackson2ObjectMapperBuilder builder) {
        return builder.build();
    }
}
