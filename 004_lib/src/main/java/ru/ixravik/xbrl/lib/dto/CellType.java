/*
 * Maps a JSON input type name to a constant that supplies two strings for schema generation.
 * toString() gives the XSD base type, and getLabel() gives the suffix that XsdSimple appends to a
 * concept's annotation text. Each label begins with ". ", so it reads on directly after the
 * concept label. Constants with no Russian wording fall back to ". " plus the constant name, for
 * example ". PERIOD".
 */
package ru.ixravik.xbrl.lib.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public enum CellType {
    @JsonProperty("String")
    STRING {
        @Override
        public String toString() {
            return "xs:string";
        }

        @Override
        public String getLabel() {
            return ". Текстовый.";
        }
    },
    @JsonProperty("Date")
    DATE {
        @Override
        public String toString() {
            return "xs:date";
        }

        @Override
        public String getLabel() {
            return ". Дата.";
        }
    },
    @JsonProperty("DateTime")
    DATE_TIME {
        @Override
        public String toString() {
            return "xs:dateTime";
        }

        @Override
        public String getLabel() {
            return ". Дата/Время.";
        }
    },
    /**
     * Enumerated values are plain strings; XsdSimple adds the permitted values as enumeration
     * facets.
     */
    @JsonProperty("Enum")
    ENUM {
        @Override
        public String toString() {
            return "xs:string";
        }

        @Override
        public String getLabel() {
            return ". Выбор из списка значений.";
        }
    },
    @JsonProperty("Enum2")
    ENUM_2 {
        @Override
        public String toString() {
            return "xs:string";
        }

        @Override
        public String getLabel() {
            // Without Russian wording, this gives ". ENUM_2", with no closing full stop.
            return ". " + name();
        }
    },
    @JsonProperty("Integer")
    INTEGER {
        @Override
        public String toString() {
            return "xs:integer";
        }

        @Override
        public String getLabel() {
            return ". Целочисленный.";
        }
    },
    @JsonProperty("Decimal")
    DECIMAL {
        @Override
        public String toString() {
            return "xs:decimal";
        }

        @Override
        public String getLabel() {
            return ". Десятичный.";
        }
    },
    @JsonProperty("Period")
    PERIOD {
        @Override
        public String toString() {
            return "xs:string";
        }

        @Override
        public String getLabel() {
            return ". " + name();
        }
    },
    @JsonProperty("Autoincrement")
    AUTOINCREMENT {
        @Override
        public String toString() {
            return "xs:string";
        }

        @Override
        public String getLabel() {
            return ". " + name();
        }
    },
    /**
     * A monetary value maps to xs:decimal, unlike CellDataType.MONETARY, which gives xs:integer.
     */
    @JsonProperty("Monetary")
    MONETARY {
        @Override
        public String toString() {
            return "xs:decimal";
        }

        @Override
        public String getLabel() {
            return ". Десятичный.";
        }
    },
    /**
     * The label says integer while the base stays xs:decimal; only the non-negative variant gets a
     * fractionDigits 0 facet from XsdSimple.
     */
    @JsonProperty("NoDecimalsMonetary")
    NO_DECIMALS_MONETARY {
        @Override
        public String toString() {
            return "xs:decimal";
        }

        @Override
        public String getLabel() {
            return ". Целочисленный.";
        }
    },
    /**
     * XsdSimple adds minInclusive 0 to concepts of this type.
     */
    @JsonProperty("NonNegativeInteger")
    NON_NEGATIVE_INTEGER {
        @Override
        public String toString() {
            return "xs:integer";
        }

        @Override
        public String getLabel() {
            return ". Целочисленный.";
        }
    },
    @JsonProperty("Boolean")
    BOOLEAN {
        @Override
        public String toString() {
            return "xs:boolean";
        }

        @Override
        public String getLabel() {
            return ". Да/Нет.";
        }
    },
    @JsonProperty("NonNegativeMonetary")
    NON_NEGATIVE_MONETARY {
        @Override
        public String toString() {
            return "xs:decimal";
        }

        @Override
        public String getLabel() {
            return ". Десятичный.";
        }
    },
    /**
     * XsdSimple adds both minInclusive 0 and fractionDigits 0, so values such as 15 are accepted
     * while 1.5 and -1 are not.
     */
    @JsonProperty("NonNegativeNoDecimalsMonetary")
    NON_NEGATIVE_NO_DECIMALS_MONETARY {
        @Override
        public String toString() {
            return "xs:decimal";
        }

        @Override
        public String getLabel() {
            return ". Целочисленный.";
        }
    },
    /**
     * XsdSimple adds minExclusive 0, which rules out zero itself.
     */
    @JsonProperty("PositiveInteger")
    POSITIVE_INTEGER {
        @Override
        public String toString() {
            return "xs:integer";
        }

        @Override
        public String getLabel() {
            return ". Целочисленный.";
        }
    };

    /**
     * The default matches the fallback overrides above and is used by any constant that does not
     * override it.
     */
    public String getLabel() {
        return ". " + name();
    }

}
