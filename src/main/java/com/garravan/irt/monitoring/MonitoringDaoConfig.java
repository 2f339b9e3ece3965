/*
 * Registers MyBatis mapper beans for the monitoring DAOs, two per interface: one bound to the
 * SqlSessionTemplate qualified batchSqlSessionTemplate, and one bound to the default
 * SqlSessionTemplate and marked @Primary. Six mapper interfaces each get both beans, so this class
 * yields twelve mapper beans. Plain injection of a mapper type receives the primary one, and the
 * batch-bound one must be requested by bean name with @Qualifier. The configuration is created
 * only after the bean named liquibase, and it also scans the daowrapper package for components.
 */
package com.garravan.irt.monitoring;

import com.garravan.irt.dao.config.MyBatisMappersParentConfig;
import com.garravan.irt.monitoring.dao.CpiMonitoredMessageMetadataMapper;
import com.garravan.irt.monitoring.dao.CpiMonitoredMessageRunMapper;
import com.garravan.irt.monitoring.dao.CpiMonitoredMessageRunStepMapper;
import com.garravan.irt.monitoring.dao.IntegrationObjectMonitorMapper;
import com.garravan.irt.monitoring.dao.MonitoredMessageMapper;
import com.garravan.irt.monitoring.dao.ProMonitoredMessageMetadataMapper;

import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.mapper.MapperFactoryBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;

@Configuration
@DependsOn("liquibase")
@Import({MyBatisMappersParentConfig.class})
@ComponentScan({"com.garravan.irt.monitoring.dao.daowrapper"})
public class MonitoringDaoConfig {

    // The bean names matter because the same mapper type also has a @Primary bean, so the batch
    // variants can only be reached through @Qualifier with these exact names.
    @Bean("batchIntegrationObjectMonitorMapper")
    public MapperFactoryBean<IntegrationObjectMonitorMapper> batchIntegrationObjectMonitorMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        // MapperFactoryBean is a Spring FactoryBean, so the context exposes the mapper proxy it
        // produces rather than the factory itself, and injection points typed as
        // IntegrationObjectMonitorMapper receive that proxy.
        MapperFactoryBean<IntegrationObjectMonitorMapper> mapper = new MapperFactoryBean<>();
        // Both the interface and the template must be set before Spring initializes the factory,
        // because its initialization check rejects a missing interface or template.
        mapper.setMapperInterface(IntegrationObjectMonitorMapper.class);
        // Every call on the resulting mapper goes through this template, so this bean uses
        // whatever executor and transaction handling the batch template is configured with.
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // @Primary settles the choice between the two beans of this type in favour of this one
    // whenever injection is unqualified.
    @Bean("integrationObjectMonitorMapper")
    @Primary
    public MapperFactoryBean<IntegrationObjectMonitorMapper> integrationObjectMonitorMapper(SqlSessionTemplate sqlSessionTemplate) {
        // The parameter has no qualifier, so Spring picks the SqlSessionTemplate by type. If
        // several exist, it needs one that is primary or one named sqlSessionTemplate, or startup
        // fails.
        MapperFactoryBean<IntegrationObjectMonitorMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(IntegrationObjectMonitorMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // This is the same pattern for MonitoredMessageMapper, and this bean uses the batch template.
    @Bean("batchMonitoredMessageMapper")
    public MapperFactoryBean<MonitoredMessageMapper> batchMonitoredMessageMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<MonitoredMessageMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MonitoredMessageMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // This is the default-template MonitoredMessageMapper that unqualified injection receives.
    @Bean("monitoredMessageMapper")
    @Primary
    public MapperFactoryBean<MonitoredMessageMapper> monitoredMessageMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<MonitoredMessageMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MonitoredMessageMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Batch and primary beans follow for ProMonitoredMessageMetadataMapper, then for the Cpi
    // metadata, run and run-step mappers, and each is built the same way.
    @Bean("batchProMonitoredMessageMetadataMapper")
    public MapperFactoryBean<ProMonitoredMessageMetadataMapper> batchProMonitoredMessageMetadataMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<ProMonitoredMessageMetadataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ProMonitoredMessageMetadataMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("proMonitoredMessageMetadataMapper")
    @Primary
    public MapperFactoryBean<ProMonitoredMessageMetadataMapper> proMonitoredMessageMetadataMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<ProMonitoredMessageMetadataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ProMonitoredMessageMetadataMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchCpiMonitoredMessageMetadataMapper")
    public MapperFactoryBean<CpiMonitoredMessageMetadataMapper> batchCpiMonitoredMessageMetadataMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<CpiMonitoredMessageMetadataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CpiMonitoredMessageMetadataMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("cpiMonitoredMessageMetadataMapper")
    @Primary
    public MapperFactoryBean<CpiMonitoredMessageMetadataMapper> cpiMonitoredMessageMetadataMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<CpiMonitoredMessageMetadataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CpiMonitoredMessageMetadataMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchCpiMonitoredMessageRunMapper")
    public MapperFactoryBean<CpiMonitoredMessageRunMapper> batchCpiMonitoredMessageRunMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<CpiMonitoredMessageRunMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CpiMonitoredMessageRunMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("cpiMonitoredMessageRunMapper")
    @Primary
    public MapperFactoryBean<CpiMonitoredMessageRunMapper> cpiMonitoredMessageRunMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<CpiMonitoredMessageRunMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CpiMonitoredMessageRunMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchCpiMonitoredMessageRunStepMapper")
    public MapperFactoryBean<CpiMonitoredMessageRunStepMapper> batchCpiMonitoredMessageRunStepMapper(@Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate) {
        MapperFactoryBean<CpiMonitoredMessageRunStepMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CpiMonitoredMessageRunStepMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // A new mapper interface that is needed in both modes needs both methods, because a qualifier
    // lookup by the batch name fails without the batch one.
    @Bean("cpiMonitoredMessageRunStepMapper")
    @Primary
    public MapperFactoryBean<CpiMonitoredMessageRunStepMapper> cpiMonitoredMessageRunStepMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<CpiMonitoredMessageRunStepMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CpiMonitoredMessageRunStepMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }
}
