/*
 * Builds the JPA stack of the main database from the pped.datasource.main properties. The
 * properties bean feeds the Hikari pool, the pool feeds the entity manager factory, and the
 * factory feeds the transaction manager used by the repositories of the two scanned packages.
 * Every bean here is marked primary, so an unqualified injection of any of these types gets the
 * main database. The three Hibernate settings are read as plain strings and passed to the
 * persistence unit unchanged.
 */
package ru.ixravik.delta.pped.config.database;

import com.zaxxer.hikari.HikariDataSource;

import java.util.HashMap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * The main database: taxonomies, templates, parameters, the report registry, metadata packs and
 * user preferences. Its transaction manager is the primary one, used by a plain @Transactional.
 */
@Configuration
@EnableJpaRepositories(
        basePackages = {"ru.ixravik.xbrl.core.repository_main", "ru.ixravik.delta.pped.repository"},
        entityManagerFactoryRef = "mainEntityManager",
        transactionManagerRef = "mainTransactionManager"
)
public class MainDatabaseConfig {

    // No default is given, so a missing key stops the context at start-up.
    @Value("${pped.datasource.main.properties.hibernate.dialect}")
    private String hibernateDialect;
    @Value("${pped.datasource.main.properties.hibernate.show_sql}")
    private String hibernateShowSql;
    @Value("${pped.datasource.main.properties.hibernate.hbm2ddl.auto}")
    private String hibernateHbm2ddlAuto;

    @Bean
    @Primary
    @ConfigurationProperties(prefix = "pped.datasource.main")
    public DataSourceProperties mainDataSourceProperties() {
        // Bound to the same prefix as the pool, so the url, username and password come from
        // pped.datasource.main.
        return new DataSourceProperties();
    }

    // The second binding on the same prefix applies Hikari keys, such as the pool size, to the
    // pool after the builder has set the connection details.
    @Bean
    @Primary
    @ConfigurationProperties(prefix = "pped.datasource.main")
    public HikariDataSource mainDataSource() {
        return mainDataSourceProperties().initializeDataSourceBuilder()
                .type(HikariDataSource.class)
                .build();
    }

    @Bean
    @Primary
    public LocalContainerEntityManagerFactoryBean mainEntityManager() {
        LocalContainerEntityManagerFactoryBean em = new LocalContainerEntityManagerFactoryBean();
        // Within a @Configuration class this call returns the singleton pool bean, not a new pool.
        em.setDataSource(mainDataSource());
        // Only entities in these two packages belong to mainPU, so the repositories listed in
        // @EnableJpaRepositories must use entities from here.
        em.setPackagesToScan(
                new String[] {"ru.ixravik.xbrl.core.model_main", "ru.ixravik.delta.pped.model.dto"});

        em.setPersistenceUnitName("mainPU");

        HibernateJpaVendorAdapter vendorAdapter = new HibernateJpaVendorAdapter();
        em.setJpaVendorAdapter(vendorAdapter);
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("hibernate.hbm2ddl.auto",
                hibernateHbm2ddlAuto);
        properties.put("hibernate.dialect",
                hibernateDialect);
        properties.put("hibernate.show_sql",
                hibernateShowSql);
        em.setJpaPropertyMap(properties);

        return em;
    }

    @Bean
    @Primary
    public PlatformTransactionManager mainTransactionManager() {
        JpaTransactionManager transactionManager = new JpaTransactionManager();
        // The call again returns the singleton factory bean, and getObject gives the
        // EntityManagerFactory that the container built from it.
        transactionManager.setEntityManagerFactory(
                mainEntityManager().getObject());
        return transactionManager;
    }
}
