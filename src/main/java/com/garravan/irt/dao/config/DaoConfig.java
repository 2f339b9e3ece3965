/*
 * Turns each @Mapper interface of the mapper package into two MapperFactoryBean definitions during
 * registry post-processing, before ordinary beans exist. The pair differs only in bean name,
 * session template and primary flag; the templates are the beans of the imported
 * MyBatisMappersParentConfig. Injection by mapper type thus gets the default variant, and a DAO
 * reaches the batch one only by naming it.
 */
package com.garravan.irt.dao.config;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.spring.mapper.MapperFactoryBean;
import org.mybatis.spring.mapper.MapperScannerConfigurer;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * Registers each mapper of com.garravan.irt.dao twice, the way MonitoringDaoConfig does by hand:
 * "xMapper" on the default session template (primary) and "batchXMapper" on the batch one. Both
 * are created after Liquibase has built the schema.
 */
@Configuration
@Import(MyBatisMappersParentConfig.class)
public class DaoConfig {

    private static final String MAPPERS_PACKAGE = "com.garravan.irt.dao";

    /**
     * Being a MapperScannerConfigurer, it also stands in for MyBatis' own scan of the application
     * package, which would register each mapper a third time.
     */
    @Bean
    public static MapperScannerConfigurer daoMappersRegistrar() {
        // Declared static so Spring can run this registry post-processor before creating DaoConfig
        // itself; the override replaces the parent's package scan with registerMappers alone.
        return new MapperScannerConfigurer() {
            @Override
            public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
                registerMappers(registry);
            }

            // The inherited check requires a basePackage, which is never set on this instance, so
            // it would fail at startup.
            @Override
            public void afterPropertiesSet() {
                // nothing to check: the package is fixed
            }
        };
    }

    private static void registerMappers(BeanDefinitionRegistry registry) {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                // The default candidate test rejects interfaces, so it is replaced; the exact
                // package comparison also drops interfaces in subpackages such as config and
                // daowrapper, which the scan covers recursively.
                return beanDefinition.getMetadata().isInterface()
                    && ClassUtils.getPackageName(beanDefinition.getMetadata().getClassName()).equals(MAPPERS_PACKAGE);
            }
        };
        scanner.addIncludeFilter(new AnnotationTypeFilter(Mapper.class));
        for (BeanDefinition candidate : scanner.findCandidateComponents(MAPPERS_PACKAGE)) {
            String mapperInterface = candidate.getBeanClassName();
            // E.g. com.garravan.irt.dao.TagMapper gives short name TagMapper and bean name
            // tagMapper; the next line then registers batchTagMapper, the form the DAO
            // constructors name in @Qualifier.
            String beanName = StringUtils.uncapitalize(ClassUtils.getShortName(mapperInterface));
            registerMapper(registry, beanName, mapperInterface, "sqlSessionTemplate", true);
            registerMapper(registry, "batch" + StringUtils.capitalize(beanName), mapperInterface, "batchSqlSessionTemplate", false);
        }
    }

    private static void registerMapper(BeanDefinitionRegistry registry, String beanName, String mapperInterface,
                                       String sqlSessionTemplateName, boolean primary) {
        Class<?> mapperClass = ClassUtils.resolveClassName(mapperInterface, DaoConfig.class.getClassLoader());
        RootBeanDefinition definition = new RootBeanDefinition(MapperFactoryBean.class);
        definition.getConstructorArgumentValues().addGenericArgumentValue(mapperClass);
        // Tells Spring the product type without creating the factory bean, so injection by mapper
        // type can match both definitions early.
        definition.setAttribute(FactoryBean.OBJECT_TYPE_ATTRIBUTE, mapperClass);
        definition.getPropertyValues().add("sqlSessionTemplate", new RuntimeBeanReference(sqlSessionTemplateName));
        // Autowiring stays off, so the factory bean gets its session only from the template named
        // above.
        definition.setAutowireMode(AbstractBeanDefinition.AUTOWIRE_NO);
        // With two beans per interface, the primary flag settles unqualified injection by type.
        definition.setPrimary(primary);
        definition.setDependsOn("liquibase");
        registry.registerBeanDefinition(beanName, definition);
    }
}
