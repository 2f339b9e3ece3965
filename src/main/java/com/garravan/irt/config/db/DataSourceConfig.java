/*
 * Builds the Hikari connection pool for the "development" and "production" profiles. Each profile
 * has its own HikariConfig bean that picks the JDBC driver and URL from the database type, and the
 * single dataSource bean wraps whichever one exists. Both methods follow the same steps: choose
 * driver and URL per type, let a plain JDBC URL replace the built one, apply the credentials, then
 * add an MSSQL-only setting. They differ in schema names, the H2 file path, SSL options for
 * PostgreSQL and MSSQL encryption.
 */
package com.garravan.irt.config.db;

import com.garravan.irt.common.exception.ApplicationException;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Slf4j
@Configuration
@Profile(value = {"development", "production"})
public class DataSourceConfig {

    // This property has no default, so startup fails under these profiles when it is missing.
    @Value("${irt.db.type}")
    private String dbType;

    // "NONE" defaults go straight into formatted URLs, so host, port and name must be set for
    // every type except h2.
    @Value("${irt.db.host:NONE}")
    private String dbHost;

    @Value("${irt.db.name:NONE}")
    private String dbName;

    @Value("${irt.db.port:NONE}")
    private String dbPort;

    @Value("${irt.db.username:NONE}")
    private String dbUsername;

    @Value("${irt.db.password:NONE}")
    private String dbPassword;

    // An empty default means no override; any non-empty value replaces the URL built from the
    // type.
    @Value("${irt.db.jdbc-url:}")
    private String jdbcUrl;

    @Value("${irt.db.sslmode:NONE}")
    private String sslMode;

    @Value("${irt.db.sslrootcert:NONE}")
    private String sslRootCert;

    @Value("${irt.db.sslfactory:NONE}")
    private String sslFactory;

    // Spring binds spring.datasource.hikari.* properties onto the returned object after this
    // method runs, so pool settings there can overwrite what this method sets.
    @Bean
    @Profile("development")
    @ConfigurationProperties(prefix = "spring.datasource.hikari")
    public HikariConfig developmentHikariConfig() {
        HikariConfig hikariConfig = new HikariConfig();
        String driverClassName = null;
        String url = null;
        String username = this.dbUsername;
        String password = this.dbPassword;
        switch (this.dbType) {
            case "h2":
                driverClassName = "org.h2.Driver";
                url = "jdbc:h2:~/GarravanTool/db-dev";
                // H2 always uses its fixed local user and empty password, ignoring the configured
                // credentials.
                username = "sa";
                password = "";
                break;
            case "postgresql":
                driverClassName = "org.postgresql.Driver";
                url = String.format(
                    "jdbc:postgresql://%s:%s/%s?currentSchema=irt_dev",
                    this.dbHost,
                    this.dbPort,
                    this.dbName
                );
                break;
            case "oracle":
                driverClassName = "oracle.jdbc.driver.OracleDriver";
                url = String.format(
                    "jdbc:oracle:thin:@%s:%s:%s",
                    this.dbHost,
                    this.dbPort,
                    this.dbName
                );
                break;
            case "mssql":
                driverClassName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
                url = String.format(
                    "jdbc:sqlserver://%s:%s;database=%s;encrypt=false",
                    this.dbHost,
                    this.dbPort,
                    this.dbName
                );
                break;
            case "db2":
                driverClassName = "com.ibm.db2.jcc.DB2Driver";
                url = String.format(
                    "jdbc:db2://%s:%s/%s:currentSchema=IRT_DEV;",
                    this.dbHost,
                    this.dbPort,
                    this.dbName
                );
                break;
            default:
                // An unknown type aborts bean creation, so the context fails to start.
                throw new ApplicationException(
                    String.format(
                        "Unexpected irt.db.type property: %s, available values: %s.",
                        this.dbType,
                        "h2, postgresql, oracle, mssql, db2"
                    )
                );
        }

        // The override replaces only the URL: driver class and credentials still come from the
        // type, so the plain URL must match that driver.
        if (StringUtils.isNotEmpty(jdbcUrl)) {
            log.info("url is overridden by the provided plain jdbcUrl");
            url = jdbcUrl;
        }
        log.info("Database type: {}, url: {}, user: {}", dbType, url, username);

        hikariConfig.setDriverClassName(driverClassName);
        hikariConfig.setJdbcUrl(url);
        hikariConfig.setUsername(username);
        hikariConfig.setPassword(password);
        // Sets the SQL Server driver to send string parameters as non-Unicode instead of Unicode,
        // for both profiles.
        if (dbType.equals("mssql")) {
            hikariConfig.addDataSourceProperty("sendStringParametersAsUnicode", "false");
        }
        return hikariConfig;
    }

    @Bean
    @Profile("production")
    @ConfigurationProperties(prefix = "spring.datasource.hikari")
    public HikariConfig productionHikariConfig() {
        HikariConfig hikariConfig = new HikariConfig();
        String driverClassName = null;
        String url = null;
        String username = this.dbUsername;
        String password = this.dbPassword;
        switch (this.dbType) {
            case "h2":
                driverClassName = "org.h2.Driver";
                // Production uses a different H2 file from development, so the two profiles never
                // share data.
                url = "jdbc:h2:~/GarravanTool/db/2410/db";
                username = "sa";
                password = "";
                break;
            case "postgresql":
                driverClassName = "org.postgresql.Driver";
                StringBuilder urlBuilder = new StringBuilder(
                    String.format(
                        "jdbc:postgresql://%s:%s/%s?currentSchema=irt",
                        this.dbHost,
                        this.dbPort,
                        this.dbName
                    )
                );
                // Each SSL option is appended with "&" because the URL already has
                // "?currentSchema"; with sslmode "require" only, the URL ends
                // "?currentSchema=irt&sslmode=require".
                if (!"NONE".equals(this.sslMode)) {
                    urlBuilder.append("&sslmode=").append(this.sslMode);
                }
                if (!"NONE".equals(this.sslFactory)) {
                    urlBuilder.append("&sslfactory=").append(this.sslFactory);
                }
                if (!"NONE".equals(this.sslRootCert)) {
                    urlBuilder.append("&sslrootcert=").append(this.sslRootCert);
                }
                url = urlBuilder.toString();
                break;
            case "oracle":
                driverClassName = "oracle.jdbc.driver.OracleDriver";
                url = String.format(
                    "jdbc:oracle:thin:@%s:%s:%s",
                    this.dbHost,
                    this.dbPort,
                    this.dbName
                );
                break;
            case "mssql":
                driverClassName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
                url = String.format(
                    "jdbc:sqlserver://%s:%s;database=%s",
                    this.dbHost,
                    this.dbPort,
                    this.dbName
                );
                break;
            case "db2":
                driverClassName = "com.ibm.db2.jcc.DB2Driver";
                url = String.format(
                    "jdbc:db2://%s:%s/%s:currentSchema=IRT;",
                    this.dbHost,
                    this.dbPort,
                    this.dbName
                );
                break;
            default:
                throw new ApplicationException(
                    String.format(
                        "Unexpected irt.db.type property: %s, available values: %s.",
                        this.dbType,
                        "h2, postgresql, oracle, mssql, db2"
                    )
                );
        }

        if (StringUtils.isNotEmpty(jdbcUrl)) {
            log.info("url is overridden by the provided plain jdbcUrl");
            url = jdbcUrl;
        }
        log.info("Database type: {}, url: {}, user: {}", dbType, url, username);

        hikariConfig.setDriverClassName(driverClassName);
        hikariConfig.setJdbcUrl(url);
        hikariConfig.setUsername(username);
        hikariConfig.setPassword(password);
        if (dbType.equals("mssql")) {
            hikariConfig.addDataSourceProperty("sendStringParametersAsUnicode", "false");
        }
        return hikariConfig;
    }

    // Only one HikariConfig bean exists for the active profile, so this parameter is resolved by
    // type to it.
    @Bean(name = "dataSource")
    public DataSource dataSource(HikariConfig hikariConfig) {
        return new HikariDataSource(hikariConfig);
    }
}
