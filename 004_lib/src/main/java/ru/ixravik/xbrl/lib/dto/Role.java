package ru.ixravik.xbrl.lib.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Роль детализации
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Role {
    /**
     * Внутреннее имя роли. Для стандартной идентификации
     */
    @JsonProperty("name")
    @JsonAlias({"Name"})
    public String name;

    /**
     * Краткое наименование роли на русском языке
     */
    @JsonProperty("label")
    @JsonAlias({"Label"})
    public String label;
}
