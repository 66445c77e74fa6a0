/*
 * Static checks applied to imported cell text. validate picks an integer, decimal or date check
 * from an XSD type name and signals failure with CellDataValidationException, which validateSafe
 * turns into false. The pattern, enumeration and unit checks return a boolean or an int status
 * code instead. The enumeration checks look up allowed EnumerateItem entries by concept id, and
 * ENUM2 values, which hold several tokens, are checked for membership, duplicates and sort order.
 * The set of accepted ISO 4217 codes is computed once, when the class loads.
 */
package ru.ixravik.xbrl.converter.service.import_export;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.converter.exception.CellDataValidationException;
import ru.ixravik.xbrl.converter.model.DataType;
import ru.ixravik.xbrl.converter.model.tableLinkBase.EnumerateItem;

public class CellValidator {

    /**
     * Must stay declared above AVAILABLE_CURRENCIES. Static fields initialize in text order, so
     * otherwise the filter would read null.
     */
    private static Set<String> EXCLUDED_CURRENCIES = new HashSet<>(Collections.singletonList("RUR"));
    /**
     * Holds every currency code the running JDK knows, minus the excluded ones. For example,
     * "iso4217:RUR" fails validateUnitContent while "iso4217:USD" passes.
     */
    private static Set<String> AVAILABLE_CURRENCIES = Currency.getAvailableCurrencies()
            .stream().map(Currency::getCurrencyCode)
            .filter(c -> !EXCLUDED_CURRENCIES.contains(c))
            .collect(Collectors.toSet());

    /**
     * Only CellDataValidationException becomes false. Callers must pass non-null cellData for the
     * integer and decimal types, since a null there reaches String.matches.
     */
    public static boolean validateSafe(String cellData, String xsdType) {
        try {
            CellValidator.validate(cellData, xsdType);
            return true;
        } catch (CellDataValidationException e) {
            return false;
        }
    }

    /**
     * Type names must match exactly and carry no namespace prefix. A null type, "xsd:integer",
     * "string" or any other name passes unchecked. Unlike dates, blank integer and decimal cells
     * are rejected.
     */
    public static void validate(String cellData, String xsdType) throws CellDataValidationException {
        if (xsdType == null) {
            return;
        }
        switch (xsdType) {
            case "integer":
                validateInteger(cellData);
                break;
            case "decimal":
                validateDecimal(cellData);
                break;
            case "date":
                validateDate(cellData);
                break;
            default:
                break;
        }
    }

    /**
     * Accepts blank cells; otherwise the text must be exactly yyyy-MM-dd with a real calendar
     * date. CellDataValidationException is thrown here without a throws clause, so it is
     * unchecked.
     */
    private static void validateDate(String cellData) {
        if (StringUtils.isBlank(cellData)) {
            // - пустые ячейки не валидирцем
            return;
        }
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // Non-lenient parsing rejects out-of-range fields such as 2021-02-30 instead of rolling
        // them into March.
        df.setLenient(false);
        try {
            // This parse throws ParseException when no date can be read from the start, but it
            // ignores trailing text.
            df.parse(cellData);
            ParsePosition position = new ParsePosition(0);
            // A second parse records how far parsing got. For "2021-01-01x" the index stops at 10
            // while the length is 11, so the extra character is rejected.
            df.parse(cellData, position);
            if (position.getIndex() != cellData.length()) {
                throw new CellDataValidationException();
            }
        } catch (ParseException e) {
            throw new CellDataValidationException();
        }
    }

    /**
     * Accepts an optional + or - sign, then digits with an optional fraction, where a trailing dot
     * as in "5." is allowed, or a fraction alone such as ".5". Exponents, commas, spaces and the
     * empty string fail, and neither length nor scale is limited.
     */
    private static void validateDecimal(String cellData) throws CellDataValidationException {
        if (!cellData.matches("(\\+|-)?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)")) {
            throw new CellDataValidationException();
        }
    }

    private static void validateInteger(String cellData) throws CellDataValidationException {
        // The regex admits only an optional minus sign followed by digits, so "+5" and "" fail.
        if (!cellData.matches("^(-)?\\d+$")) {
            throw new CellDataValidationException();
        }
        try {
            // Enforces the int range: "2147483648" matches the regex but is rejected here.
            Integer.parseInt(cellData);
        } catch (NumberFormatException e) {
            throw new CellDataValidationException();
        }
    }

    /**
     * A missing regex or a null value counts as valid. matches() needs the whole value to match,
     * so "abc" fails against "b". The regex is compiled on each call, and a malformed one throws
     * PatternSyntaxException.
     */
    public static boolean validatePattern(String cellValue, String regex) {
        if (StringUtils.isBlank(regex) || cellValue == null) {
            return true;
        }
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(cellValue);
        return matcher.matches();
    }

    /**
     * Normalizes rather than checks. Tokens split on single spaces are trimmed, deduplicated and
     * sorted in String order, so "b a b" becomes "a b". The map and the concept id are not read.
     */
    public static String validateEnum2Value(Map<String, List<EnumerateItem>> enumerationsMap, String conceptId, String value) {
        String[] values = value.split(" ");
        HashSet<String> uniqueValues = new HashSet<>();
        for (String val : values) {
            uniqueValues.add(val.trim());
        }
        ArrayList<String> valsList = new ArrayList<>();
        valsList.addAll(uniqueValues);
        Collections.sort(valsList);
        value = String.join(" ", valsList);
        return value;
    }

    /**
     * Status codes: 0 means valid or no enumeration known for the concept; 1 a single value that
     * is not a member; 2 an ENUM2 token that is not a member; 3 duplicate tokens; 4 tokens out of
     * order; 5 both duplicates and wrong order. A null dataType takes the single-value branch.
     */
    public static int validateEnumerations(Map<String, List<EnumerateItem>> enumerationsMap, String conceptId, String value, DataType dataType) {
        if (CollectionUtils.isEmpty(enumerationsMap)) {
            return 0;
        }
        List<EnumerateItem> enumerateItems = enumerationsMap.get(conceptId);
        if (CollectionUtils.isEmpty(enumerateItems)) {
            return 0;
        }
        if (dataType != DataType.ENUM2) {
            for (EnumerateItem enumerateItem : enumerateItems) {
                // The single value is compared to member names exactly, without trimming.
                if (enumerateItem != null && StringUtils.equals(enumerateItem.getMember(), value)) {
                    return 0;
                }
            }
            return 1;
        } else {
            // ENUM2 values are member names separated by single spaces, and value must be non-null
            // here.
            String[] values = value.split(" ");
            HashSet<String> uniqueValues = new HashSet<>();
            boolean isFound = true;
            boolean isDouble = false;
            boolean isNotSorted = false;
            ArrayList<String> valsList = new ArrayList<>();

            // The loop stops at the first unknown token, so code 2 wins over the duplicate and
            // order findings. With members a and b, "a b" gives 0, "b a" gives 4, "a a" gives 3
            // and "b a a" gives 5.
            for (String val : values) {
                valsList.add(val);
                boolean isFound1 = false;
                if (uniqueValues.contains(val.trim())) {
                    isDouble = true;
                }
                uniqueValues.add(val.trim());
                for (EnumerateItem enumerateItem : enumerateItems) {
                    if (enumerateItem != null && StringUtils.equals(enumerateItem.getMember(), val.trim())) {
                        isFound1 = true;
                        break;
                    }
                }
                if (!isFound1) {
                    isFound = false;
                    break;
                }
            }
            // Order is checked by comparing the untrimmed tokens, joined as given, with the same
            // tokens sorted in case-sensitive String order.
            String source = String.join(" ", valsList);
            Collections.sort(valsList);
            String sorted = String.join(" ", valsList);

            if (!sorted.equals(source)) {
                isNotSorted = true;
            }

            if (!isFound) {
                return 2;
            }
            if (isNotSorted && isDouble) {
                return 5;
            } else if (isDouble) {
                return 3;
            } else if (isNotSorted) {
                return 4;
            }
        }
        return 0;
    }

    /**
     * Uses the same status codes as validateEnumerations but also matches labels. A single value
     * may equal a member or a label, while each ENUM2 token must equal a label.
     */
    public static int validateEnumerationsValues(Map<String, List<EnumerateItem>> enumerationsMap, String conceptId, String value, DataType dataType) {
        if (CollectionUtils.isEmpty(enumerationsMap)) {
            return 0;
        }
        List<EnumerateItem> enumerateItems = enumerationsMap.get(conceptId);
        if (CollectionUtils.isEmpty(enumerateItems)) {
            return 0;
        }
        if (dataType != DataType.ENUM2) {
            for (EnumerateItem enumerateItem : enumerateItems) {
                if (enumerateItem != null && (StringUtils.equals(enumerateItem.getMember(), value) || StringUtils.equals(enumerateItem.getLabel(), value))) {
                    return 0;
                }
            }
            return 1;
        } else {
            // Here the separator is a comma plus a space, so "A, B" gives two tokens but "A,B"
            // stays one. Each non-null item must have a non-null label, because the label is
            // trimmed before comparing.
            String[] values = value.split(", ");
            HashSet<String> uniqueValues = new HashSet<>();
            boolean isFound = true;
            boolean isDouble = false;
            boolean isNotSorted = false;
            ArrayList<String> valsList = new ArrayList<>();

            for (String val : values) {
                valsList.add(val);
                boolean isFound1 = false;
                if (uniqueValues.contains(val.trim())) {
                    isDouble = true;
                }
                uniqueValues.add(val.trim());
                for (EnumerateItem enumerateItem : enumerateItems) {
                    if (enumerateItem != null && StringUtils.equals(enumerateItem.getLabel().trim(), val.trim())) {
                        isFound1 = true;
                        break;
                    }
                }
                if (!isFound1) {
                    isFound = false;
                    break;
                }
            }
            String source = String.join(" ", valsList);
            Collections.sort(valsList);
            String sorted = String.join(" ", valsList);

            if (!sorted.equals(source)) {
                isNotSorted = true;
            }

            if (!isFound) {
                return 2;
            }
            if (isNotSorted && isDouble) {
                return 5;
            } else if (isDouble) {
                return 3;
            } else if (isNotSorted) {
                return 4;
            }
        }
        return 0;
    }


    /**
     * Boolean form of the single-value member check: true when the concept has no enumeration or
     * the value equals some member exactly. No ENUM2 splitting is done.
     */
    public static boolean validateEnumerations(Map<String, List<EnumerateItem>> enumerationsMap, String conceptId, String value) {
        if (CollectionUtils.isEmpty(enumerationsMap)) {
            return true;
        }
        List<EnumerateItem> enumerateItems = enumerationsMap.get(conceptId);
        if (CollectionUtils.isEmpty(enumerateItems)) {
            return true;
        }
        for (EnumerateItem enumerateItem : enumerateItems) {
            if (enumerateItem != null && StringUtils.equals(enumerateItem.getMember(), value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts blank input, iso4217 with a known currency code in any case, or xbrli:shares and
     * xbrli:pure ignoring case. The prefix itself is case-sensitive.
     */
    public static boolean validateUnitContent(String value) {
        if (StringUtils.isBlank(value)) {
            return true;
        }
        // StringUtils.split drops empty tokens, so "iso4217:" yields one part and "a:b:c" yields
        // three, and both fail the length check.
        String[] measureParts = StringUtils.split(value, ":");
        if (measureParts.length != 2) {
            return false;
        }
        // Uppercased for the lookup, so "iso4217:usd" becomes USD and passes.
        String measureCode = measureParts[1].toUpperCase();
        if (StringUtils.equals(measureParts[0], "iso4217") && AVAILABLE_CURRENCIES.contains(measureCode)) {
            return true;
        }
        if (StringUtils.equals(measureParts[0], "xbrli")) {
            return StringUtils.equalsIgnoreCase(measureParts[1], "SHARES") ||
                    StringUtils.equalsIgnoreCase(measureParts[1], "PURE");
        }
        return false;
    }

    /**
     * No instances are created, since every member is static.
     */
    private CellValidator() {
    }
}
