/*
 * Runs the inherited DAO tests against a local PostgreSQL server. The dynamic property hook runs
 * while the Spring test context is being created, so it creates a uniquely named schema first and
 * then points the connection URL at it through currentSchema. The schema is dropped with CASCADE
 * once all tests of the class finish.
 */
package com.garravan.irt.dao;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The DAO tests on the PostgreSQL server of this machine, in a fresh schema built by the
 * program's Liquibase changelog and dropped afterwards.
 */
class PostgresDaoTest extends AbstractDaoTest {

    private static final String SERVER_URL = "jdbc:postgresql://127.0.0.1:5432/test";
    /**
     * A random eight-character suffix keeps separate runs from sharing one schema.
     */
    private static final String SCHEMA = "irt_dao_test_" + UUID.randomUUID().toString().substring(0, 8);

    @DynamicPropertySource
    static void postgresql(DynamicPropertyRegistry registry) throws SQLException {
        execute("CREATE SCHEMA " + SCHEMA);
        registry.add("irt.db.type", () -> "postgresql");
        registry.add("irt.db.jdbc-url", () -> SERVER_URL + "?currentSchema=" + SCHEMA);
        registry.add("irt.db.username", () -> "postgres");
        // this second context shares the Hazelcast member, so its routes must not take the other context's queued work
        registry.add("camel.main.auto-startup", () -> "false");
    }

    @AfterAll
    static void dropSchema() throws SQLException {
        execute("DROP SCHEMA " + SCHEMA + " CASCADE");
    }

    /**
     * Opens a fresh connection for each statement; try-with-resources closes it even when the
     * statement fails.
     */
    private static void execute(String sql) throws SQLException {
        try (var connection = DriverManager.getConnection(SERVER_URL, "postgres", "")) {
            connection.createStatement().execute(sql);
        }
    }
}
