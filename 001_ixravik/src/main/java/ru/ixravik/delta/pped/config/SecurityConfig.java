/*
 * Picks one of two Spring Security filter setups at startup, based on the
 * delta.security.authentication property. With oauth2, every request except the ping endpoints
 * needs a validated JWT. Otherwise everything is open except two plugin endpoints that are
 * reachable only from loopback. CSRF protection is disabled in both setups.
 */
package ru.ixravik.delta.pped.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;

@Configuration
public class SecurityConfig extends WebSecurityConfigurerAdapter {

    /**
     * Resolves to null when the property is unset, which selects the open setup below.
     */
    @Value("${delta.security.authentication:#{null}}")
    private String auth;

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // Matching ignores case, so OAuth2 also selects this branch; any other value selects the
        // open setup.
        if (auth != null && "oauth2".equals(auth.toLowerCase())) {
            http.csrf().disable()
                    .headers()
                    .frameOptions().sameOrigin()
                    .and()
                    .authorizeRequests()
                        .antMatchers("/ping").permitAll()
                        .antMatchers("/ping/**").permitAll()
                        .antMatchers("/plugin-pped/stop").hasIpAddress("127.0.0.1/32")      // разрешить только локально IP
                        .antMatchers("/plugin-pped/delete-database-data").hasIpAddress("127.0.0.1/32")      // разрешить только локально IP
                        .antMatchers("/").authenticated()
                        .anyRequest().authenticated().and()
                    .oauth2ResourceServer().jwt();
        } else {
            http.csrf().disable()
                .headers().frameOptions().disable().and()
                .anonymous().and()
                .authorizeRequests()
                    .antMatchers("/plugin-pped/stop").access("hasIpAddress('127.0.0.1/32') or hasIpAddress('::1')")      // разрешить только локально IP
                    .antMatchers("/plugin-pped/delete-database-data").access("hasIpAddress('127.0.0.1/32') or hasIpAddress('::1')")      // разрешить только локально IP
                    .antMatchers("/**").permitAll()
                .anyRequest().authenticated();
        }
    }
}
