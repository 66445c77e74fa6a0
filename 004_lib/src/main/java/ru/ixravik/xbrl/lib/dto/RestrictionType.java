/*
 * Enumerates XML Schema restriction facets. Jackson maps JSON names like "MaxLength" to constants
 * through their JsonProperty values. toString gives the prefixed facet name, such as
 * "xs:maxLength", and getLabel gives a Russian caption fragment for display. Constants without
 * their own caption fall back to the default getLabel.
 */
package ru.ixravik.xbrl.lib.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public enum RestrictionType {
    /**
     * Only this constant and WHITE_SPACE keep the default label, so both read as a dot followed by
     * their constant name.
     */
    @JsonProperty("FractionDigits")
    FRACTION_DIGITS {
        @Override
        public String toString() {
            return "xs:fractionDigits";
        }
    },
    @JsonProperty("Length")
    LENGTH {
        @Override
        public String toString() {
            return "xs:length";
        }

        // Captions start with a space and most end with a separator or comparison sign, so the
        // facet value can be appended straight after, for example the dash here followed by 10.
        @Override
        public String getLabel() {
            return " Ограничение длины - ";
        }
    },
    @JsonProperty("MaxLength")
    MAX_LENGTH {
        @Override
        public String toString() {
            return "xs:maxLength";
        }

        @Override
        public String getLabel() {
            return " Ограничение максимальной длины - ";
        }
    },
    @JsonProperty("MinLength")
    MIN_LENGTH {
        @Override
        public String toString() {
            return "xs:minLength";
        }

        @Override
        public String getLabel() {
            return " Ограничение минимальной длины - ";
        }
    },
    @JsonProperty("MinInclusive")
    MIN_INCLUSIVE {
        @Override
        public String toString() {
            return "xs:minInclusive";
        }

        // Inclusive captions end with >= or <=, and the exclusive ones below end with > or <,
        // matching each facet's boundary rule.
        @Override
        public String getLabel() {
            return " Ограничение минимального значения >= ";
        }
    },
    @JsonProperty("MaxInclusive")
    MAX_INCLUSIVE {
        @Override
        public String toString() {
            return "xs:maxInclusive";
        }

        @Override
        public String getLabel() {
            return " Ограничение максимального значения <= ";
        }
    },
    @JsonProperty("MinExclusive")
    MIN_EXCLUSIVE {
        @Override
        public String toString() {
            return "xs:minExclusive";
        }

        @Override
        public String getLabel() {
            return " Ограничение минимального значения > ";
        }
    },
    @JsonProperty("MaxExclusive")
    MAX_EXCLUSIVE {
        @Override
        public String toString() {
            return "xs:maxExclusive";
        }

        @Override
        public String getLabel() {
            return " Ограничение максимального значения < ";
        }
    },
    @JsonProperty("Pattern")
    PATTERN {
        @Override
        public String toString() {
            return "xs:pattern";
        }

        @Override
        public String getLabel() {
            return " Ограничение ввода значений по шаблону ";
        }
    },
    @JsonProperty("TotalDigits")
    TOTAL_DIGITS {
        @Override
        public String toString() {
            return "xs:totalDigits";
        }

        @Override
        public String getLabel() {
            return " Ограничение максимального количества цифр - ";
        }
    },
    @JsonProperty("WhiteSpace")
    WHITE_SPACE {
        @Override
        public String toString() {
            return "xs:whiteSpace";
        }
    };

    /**
     * The default caption is a dot and a space, then the constant name; for example,
     * FRACTION_DIGITS gives ". FRACTION_DIGITS". Unlike the overrides, it has no leading space.
     */
    public String getLabel() {
        return ". " + this.name();
    }
}
