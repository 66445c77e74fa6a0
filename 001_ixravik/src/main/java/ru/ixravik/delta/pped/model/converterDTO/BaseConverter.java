/*
 * Abstract two-way mapping between a source type S and a DTO type B, whose subclasses get the
 * application properties injected by Spring.
 */
package ru.ixravik.delta.pped.model.converterDTO;

import org.springframework.beans.factory.annotation.Autowired;

import ru.ixravik.delta.pped.config.PpedProperties;

public abstract class BaseConverter<S, B> {

    @Autowired
    protected PpedProperties ppedProperties;

    public abstract B toDto(S source);
    public abstract S toBaseObject(B base);
}
