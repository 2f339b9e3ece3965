package com.garravan.irt;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * Starts the whole program once for all tests that extend it: an in-memory H2 database built by
 * Liquibase, an embedded Hazelcast member that joins no one, and the web server on a random port.
 */
@SpringBootTest(
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = {
        "irt.db.jdbc-url=jdbc:h2:mem:irt-test;DB_CLOSE_DELAY=-1",
        "cluster.configuration.members="
    })
public abstract class AbstractApplicationTest {

    @Autowired
    protected TestRestTemplate restTemplate;
}
