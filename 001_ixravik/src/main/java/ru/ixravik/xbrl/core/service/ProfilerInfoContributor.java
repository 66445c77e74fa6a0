/*
 * Adds the result of Profiler.getItems() under the key "profiler" to the Spring Boot actuator info
 * output, read anew on each contribution.
 */
package ru.ixravik.xbrl.core.service;

import org.springframework.boot.actuate.info.Info;
import org.springframework.boot.actuate.info.InfoContributor;
import org.springframework.stereotype.Component;

import ru.ixravik.xbrl.core.utils.Profiler;

@Component
public class ProfilerInfoContributor implements InfoContributor {
    @Override
    public void contribute(Info.Builder builder) {
        builder.withDetail("profiler", Profiler.getItems());
    }
}
