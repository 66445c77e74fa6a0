/*
 * Jackson-bound qualified name made of a name, a namespace and a label. Each field is read from
 * either a lowercase or a capitalized JSON key, and unknown keys are skipped. Equality and the
 * hash code cover all three fields.
 */
package ru.ixravik.xbrl.lib.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;

/**
 * Квалифицированное имя из кэша Ядра (оси, элемента оси или домена)
 */
@EqualsAndHashCode
@JsonIgnoreProperties(ignoreUnknown = true)
public class StorageXmlQualifiedName {

    @JsonProperty("name")
    @JsonAlias("Name")
    public String name;

    @JsonProperty("namespace")
    @JsonAlias("Namespace")
    public String namespace;

    @JsonProperty("label")
    @JsonAlias("Label")
    public String label;
}
