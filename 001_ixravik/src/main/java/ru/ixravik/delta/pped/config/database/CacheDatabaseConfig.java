/*
 * Builds a separately named persistence stack for the cache database. It creates a Hikari pool
 * from the pped.datasource.cache settings, then a named-parameter JDBC template and a JPA entity
 * manager factory over that pool, and a transaction manager bound to that factory. Repositories in
 * ru.ixravik.xbrl.core.repository are wired to the factory and transaction manager by bean name,
 * so renaming either bean method breaks that wiring.
 */
package ru.ixravik.delta.pped.config.database;

import com.zaxxer.hikari.HikariDataSource;

import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;

@Configuration
@EnableJpaRepositories(
        basePackages = {"ru.ixravik.xbrl.core.repository"},
        entityManagerFactoryRef = "cacheEntityManager",
        transactionManagerRef = "cacheTransactionManager"
)
public class CacheDatabaseConfig {

    @Autowired
    private Environment env;
    // These placeholders have no defaults, so startup fails if any of the three hibernate
    // properties is missing.
    @Value("${pped.datasource.cache.properties.hibernate.dialect}")
    private String hibernateDialect;
    @Value("${pped.datasource.cache.properties.hibernate.show_sql}")
    private String hibernateShowSql;
    @Value("${pped.datasource.cache.properties.hibernate.hbm2ddl.auto}")
    private String hibernateHbm2ddlAuto;

    @Bean
    @ConfigurationProperties(prefix = "pped.datasource.cache")
    public DataSourceProperties cacheDataSourceProperties() {
        return new DataSourceProperties();
    }

    // The properties bean supplies the connection settings. The annotation then binds any further
    // pool settings under the same prefix onto the Hikari instance.
    @Bean
    @ConfigurationProperties(prefix = "pped.datasource.cache")
    public HikariDataSource cacheDataSource() {
        return cacheDataSourceProperties().initializeDataSourceBuilder()
                .type(HikariDataSource.class)
                .build();
    }

    @Bean(name = "cachedJDBCTemplate")
    public NamedParameterJdbcTemplate cachedJDBCTemplate() {
        // Inside a configuration class, this call returns the single pooled data source bean
        // rather than building a new pool.
        return new NamedParameterJdbcTemplate(cacheDataSource());
    }

    @Bean
    public LocalContainerEntityManagerFactoryBean cacheEntityManager() {
        LocalContainerEntityManagerFactoryBean em = new LocalContainerEntityManagerFactoryBean();
        em.setDataSource(cacheDataSource());
        // Entities are scanned from this package only.
        em.setPackagesToScan(
                new String[] {"ru.ixravik.xbrl.core.model"});

        em.setPersistenceUnitName("cachePU");

        HibernateJpaVendorAdapter vendorAdapter = new HibernateJpaVendorAdapter();
        em.setJpaVendorAdapter(vendorAdapter);
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("hibernate.hbm2ddl.auto",
                hibernateHbm2ddlAuto);
        properties.put("hibernate.dialect",
                hibernateDialect);
        properties.put("hibernate.show_sql",
                hibernateShowSql);
        // The three values read above make up the whole JPA property map for this persistence
        // unit.
        em.setJpaPropertyMap(properties);

        return em;
    }

    @Bean
    public PlatformTransactionManager cacheTransactionManager() {
        JpaTransactionManager transactionManager = new JpaTransactionManager();
        // getObject returns the factory built by the cacheEntityManager bean, because the call
        // goes through the configuration proxy.
        transactionManager.setEntityManagerFactory(
                cacheEntityManager().getObject());
        return transactionManager;
    }
}
