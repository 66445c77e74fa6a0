package ru.ixravik.xbrl.lib.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Ограничения на роль детализации
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoleConstraint {

    /**
     * All flags are primitive booleans, so a flag missing from the JSON stays false. Each flag
     * also accepts its capitalized key.
     */
    @JsonProperty("hasOpenColumns")
    @JsonAlias({"HasOpenColumns"})
    public boolean hasOpenColumns;

    @JsonProperty("hasOpenRows")
    @JsonAlias({"HasOpenRows"})
    public boolean hasOpenRows;

    /**
     * Признак наличия колонки R_C_PKII
     */
    @JsonProperty("hasRowRcCode")
    @JsonAlias({"HasRowRcCode"})
    public boolean hasRowRcCode;

    /**
     * Неиспользуемые ("скрытие") роли (если true).
     */
    @JsonProperty("hidden")
    @JsonAlias({"Hidden"})
    public boolean hidden;

    /**
     * Необходимо ли вывод калькулируемых значений в таблице детализации (если true).
     */
    @JsonProperty("hasCalculated")
    @JsonAlias({"HasCalculated"})
    public boolean hasCalculated;
}
