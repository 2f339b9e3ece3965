/*
 * Builds the Liquibase migration bean for the production profile by joining the injected
 * DataSource with Spring Boot's Liquibase properties: changelog, parameters and contexts. The
 * default schema comes from irt.db.type through a single switch. Any failure, including an unknown
 * type, is logged and rethrown as a RuntimeException, so bean creation fails and the context does
 * not start.
 */
package com.garravan.irt.config.db;

import com.garravan.irt.common.exception.ApplicationException;

import javax.sql.DataSource;

import liquibase.integration.spring.SpringLiquibase;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Slf4j
@Configuration
@Profile("production")
@EnableConfigurationProperties(LiquibaseProperties.class)
public class ProductionLiquibaseConfig {

    private final DataSource dataSource;
    private final LiquibaseProperties properties;

    /**
     * There is no default, so startup fails unless irt.db.type is set.
     */
    @Value("${irt.db.type}")
    private String dbType;

    /**
     * Both collaborators arrive through constructor injection and are only read later, when
     * liquibase() builds the bean.
     */
    public ProductionLiquibaseConfig(LiquibaseProperties properties, DataSource dataSource) {
        this.dataSource = dataSource;
        this.properties = properties;
    }

    /**
     * Registered under the name "liquibase", the name Spring Boot's own Liquibase
     * auto-configuration uses.
     */
    @Bean("liquibase")
    public SpringLiquibase liquibase() {
        try {
            log.info("Configuring database using liquibase.");

            final SpringLiquibase springLiquibase = new SpringLiquibase();
            String defaultSchema = null;
            // These schemas match the connection URLs: "irt" in lowercase for PostgreSQL,
            // uppercase "IRT" for DB2. H2 gets null, so the connection's default schema is used.
            switch (this.dbType) {
                case "postgresql":
                // SQL Server shares the lowercase "irt" schema with PostgreSQL.
                case "mssql":
                    defaultSchema = "irt";
                    break;
                case "h2":
                    defaultSchema = null;
                    break;
                case "db2":
                // Oracle shares the uppercase "IRT" schema with DB2.
                case "oracle":
                    defaultSchema = "IRT";
                    break;
                // Matching is exact and case-sensitive, so a value such as "PostgreSQL" or "H2"
                // ends up here.
                default:
                    throw new ApplicationException(
                        String.format(
                            "Unexpected irt.db.type property: %s, available values: %s.",
                            this.dbType,
                            "h2, postgresql, oracle, mssql, db2"
                        )
                    );
            }
            springLiquibase.setDefaultSchema(defaultSchema);
            springLiquibase.setDataSource(this.dataSource);
            // Changelog location and parameters are passed through unchanged from the liquibase
            // properties.
            springLiquibase.setChangeLog(this.properties.getChangeLog());
            springLiquibase.setChangeLogParameters(this.properties.getParameters());
            // Several contexts are passed as one comma-separated string.
            springLiquibase.setContexts(
                this.properties.getContexts() == null ? null : String.join(",", this.properties.getContexts())
            );
            return springLiquibase;
        } catch (final Exception ex) {
            log.error("Error occurred while creating SpringLiquibase: " + ex.getMessage(), ex);
            throw new RuntimeException("Error occurred while creating SpringLiquibase: " + ex.getMessage(), ex);
        }
    }
}
