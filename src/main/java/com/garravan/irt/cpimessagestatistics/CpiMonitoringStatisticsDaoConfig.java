/*
 * Exposes each of three MyBatis mapper interfaces as two Spring beans: one bound to the default
 * SqlSessionTemplate and marked @Primary, and one bound to the template qualified
 * "batchSqlSessionTemplate". The DAO wrappers found by the component scan take both variants in
 * their constructors and pick one per call through a batchMode flag. Because of @DependsOn, these
 * beans are created only after the bean named "liquibase", and the imported parent configuration
 * is loaded along with this one.
 */
package com.garravan.irt.cpimessagestatistics;

import com.garravan.irt.cpimessagestatistics.dao.MplStatisticsGapMapper;
import com.garravan.irt.cpimessagestatistics.dao.MplStatisticsMapper;
import com.garravan.irt.cpimessagestatistics.dao.MplStatsConfigMapper;
import com.garravan.irt.dao.config.MyBatisMappersParentConfig;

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
@Import(MyBatisMappersParentConfig.class)
@ComponentScan(value = {
    "com.garravan.irt.cpimessagestatistics.dao.daowrapper"
})
public class CpiMonitoringStatisticsDaoConfig {

  // @Primary makes this the bean injected wherever a MplStatisticsMapper is requested without a
  // qualifier, such as the first constructor argument of the DAO wrapper.
  @Bean("mplStatisticsMapper")
  @Primary
  public MapperFactoryBean<MplStatisticsMapper> mplStatisticsMapper(SqlSessionTemplate sqlSessionTemplate) {
    // MapperFactoryBean builds a proxy for the interface that runs each call through the given
    // template, so the template passed here decides which session the mapper's statements use.
    MapperFactoryBean<MplStatisticsMapper> mapper = new MapperFactoryBean<>();
    mapper.setMapperInterface(MplStatisticsMapper.class);
    mapper.setSqlSessionTemplate(sqlSessionTemplate);
    return mapper;
  }

  // Same interface as the primary bean but wired to the batch template; it is reached only by the
  // name "batchMplStatisticsMapper", which the matching DAO wrapper asks for with @Qualifier.
  @Bean("batchMplStatisticsMapper")
  public MapperFactoryBean<MplStatisticsMapper> batchMplStatisticsMapper(
      @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate
  ) {
    MapperFactoryBean<MplStatisticsMapper> mapper = new MapperFactoryBean<>();
    mapper.setMapperInterface(MplStatisticsMapper.class);
    mapper.setSqlSessionTemplate(sqlSessionTemplate);
    return mapper;
  }

  @Bean("mplStatsConfigMapper")
  @Primary
  public MapperFactoryBean<MplStatsConfigMapper> mplStatsConfigMapper(SqlSessionTemplate sqlSessionTemplate) {
    MapperFactoryBean<MplStatsConfigMapper> mapper = new MapperFactoryBean<>();
    mapper.setMapperInterface(MplStatsConfigMapper.class);
    mapper.setSqlSessionTemplate(sqlSessionTemplate);
    return mapper;
  }

  @Bean("batchMplStatsConfigMapper")
  public MapperFactoryBean<MplStatsConfigMapper> batchMplStatsConfigMapper(
     @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate
  ) {
    MapperFactoryBean<MplStatsConfigMapper> mapper = new MapperFactoryBean<>();
    mapper.setMapperInterface(MplStatsConfigMapper.class);
    mapper.setSqlSessionTemplate(sqlSessionTemplate);
    return mapper;
  }

  @Bean("mplStatisticsGapMapper")
  @Primary
  public MapperFactoryBean<MplStatisticsGapMapper> mplStatisticsGapMapper(SqlSessionTemplate sqlSessionTemplate) {
    MapperFactoryBean<MplStatisticsGapMapper> mapper = new MapperFactoryBean<>();
    mapper.setMapperInterface(MplStatisticsGapMapper.class);
    mapper.setSqlSessionTemplate(sqlSessionTemplate);
    return mapper;
  }

  @Bean("batchMplStatisticsGapMapper")
  public MapperFactoryBean<MplStatisticsGapMapper> batchMplStatisticsGapMapper(
     @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate
  ) {
    MapperFactoryBean<MplStatisticsGapMapper> mapper = new MapperFactoryBean<>();
    mapper.setMapperInterface(MplStatisticsGapMapper.class);
    mapper.setSqlSessionTemplate(sqlSessionTemplate);
    return mapper;
  }
}
