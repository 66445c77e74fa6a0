/*
 * Maps JSON cell data type names such as "Monetary" to constants whose toString() gives an XSD
 * built-in type name. OTHER gives xs:string, and MONETARY gives xs:integer, as INTEGER does.
 */
package ru.ixravik.xbrl.lib.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public enum CellDataType {
    @JsonProperty("Other")
    OTHER {
        @Override
        public String toString() {
            return "xs:string";
        }
    },
    @JsonProperty("Integer")
    INTEGER {
        @Override
        public String toString() {
            return "xs:integer";
        }
    },
    @JsonProperty("Decimal")
    DECIMAL {
        @Override
        public String toString() {
            return "xs:decimal";
        }
    },
    @JsonProperty("Monetary")
    MONETARY {
        @Override
        public String toString() {
            return "xs:integer";
        }
    },
}
