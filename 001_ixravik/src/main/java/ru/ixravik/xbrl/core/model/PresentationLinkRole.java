/*
 * Holds a presentation role's name and a string-keyed map of its concepts, which JSON
 * serialization leaves out.
 */
package ru.ixravik.xbrl.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class PresentationLinkRole {
    private String name;

    @JsonIgnore
    private Map<String, PresentationConcept> presentationConceptMap = new HashMap<>();
}
