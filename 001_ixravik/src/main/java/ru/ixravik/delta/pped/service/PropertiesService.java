/*
 * Supplies the settings object that describes the application to the client.
 */
package ru.ixravik.delta.pped.service;

import ru.ixravik.delta.pped.model.dto.PpedPropertiesDto;

public interface PropertiesService {
    PpedPropertiesDto getPpedPropertiesDto();
}
