/*
 * Defines the two SqlSessionTemplate beans over one SqlSessionFactory whose names DaoConfig binds
 * into every mapper.
 */
package com.garravan.irt.dao.config;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * The two session templates every mapper is bound to: the default one runs each statement at
 * once, the batch one queues statements until they are flushed or the transaction commits.
 */
@Configuration
public class MyBatisMappersParentConfig {

    @Bean("sqlSessionTemplate")
    @Primary
    public SqlSessionTemplate sqlSessionTemplate(SqlSessionFactory sqlSessionFactory) {
        return new SqlSessionTemplate(sqlSessionFactory);
    }

    @Bean("batchSqlSessionTemplate")
    public SqlSessionTemplate batchSqlSessionTemplate(@Qualifier("sqlSessionFactory") SqlSessionFactory sqlSessionFactory) {
        // Both templates share the factory, so mybatis-spring keeps one session per transaction
        // for them and rejects a change of executor type there, which AbstractDao avoids by
        // reading the bound executor type.
        return new SqlSessionTemplate(sqlSessionFactory, ExecutorType.BATCH);
    }
}
