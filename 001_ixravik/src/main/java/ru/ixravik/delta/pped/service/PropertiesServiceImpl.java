/*
 * Builds a new PpedPropertiesDto on each call by copying values from two configuration beans. The
 * package extension comes from PpedProperties, and the name, version and build date come from
 * ApplicationProperties. Nothing is cached, so the values reflect the beans at the time of the
 * call.
 */
package ru.ixravik.delta.pped.service;

import org.springframework.stereotype.Service;

import ru.ixravik.delta.pped.config.ApplicationProperties;
import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.delta.pped.model.dto.PpedPropertiesDto;

@Service
public class PropertiesServiceImpl implements PropertiesService {

    private final PpedProperties ppedProperties;
    private final ApplicationProperties applicationProperties;

    public PropertiesServiceImpl(final PpedProperties ppedProperties, final ApplicationProperties applicationProperties) {
        this.ppedProperties = ppedProperties;
        this.applicationProperties = applicationProperties;
    }

    /**
     * Settings the shell reads: the package file extension, the application name, version and build date.
     */
    @Override
    public PpedPropertiesDto getPpedPropertiesDto() {
        PpedPropertiesDto ppedPropertiesDto = new PpedPropertiesDto();
        ppedPropertiesDto.setPackageExtension(ppedProperties.getPackageExtension());
        ppedPropertiesDto.setAppName(applicationProperties.getName());
        ppedPropertiesDto.setAppVersion(applicationProperties.getVersion());
        ppedPropertiesDto.setAppDate(applicationProperties.getDate());
        return ppedPropertiesDto;
    }
}
