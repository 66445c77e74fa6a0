/*
 * Static checks for imported cell text. validate picks an integer, decimal or date check from an
 * XSD type name, and each check signals failure by throwing CellDataValidationException;
 * validateSafe turns that into a boolean. The other methods return booleans for regex patterns,
 * enumeration members and unit measures.
 */
package ru.ixravik.xbrl.core.service.import_export;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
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

import ru.ixravik.xbrl.core.exception.CellDataValidationException;
import ru.ixravik.xbrl.core.model.tableLinkBase.EnumerateItem;

public class CellValidator {
    /**
     * Must stay declared before AVAILABLE_CURRENCIES: static fields initialise in order, and the
     * filter below reads this set.
     */
    private static Set<String> EXCLUDED_CURRENCIES = new HashSet<>(Collections.singletonList("RUR"));
    private static Set<String> AVAILABLE_CURRENCIES = Currency.getAvailableCurrencies().stream().map(Currency::getCurrencyCode)
            .filter(c -> !EXCLUDED_CURRENCIES.contains(c)).collect(Collectors.toSet());

    public static boolean validateSafe(String cellData, String xsdType) {
        try {
            validate(cellData, xsdType);
            return true;
        } catch (CellDataValidationException e) {
            return false;
        }
    }

    public static void validate(String cellData, String xsdType) throws CellDataValidationException {
        if (xsdType == null) return;
        // Type names other than these three pass without any check.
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
        }
    }

    /**
     * Blank text counts as valid here, while an empty string fails the integer and decimal
     * regexes. Trailing characters after a valid date leave the parse index short of the length,
     * so the text is rejected, and non-lenient parsing rejects impossible days and months.
     */
    private static void validateDate(String cellData) {
        if (StringUtils.isBlank(cellData)) return;
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        df.setLenient(false);
        try {
            ParsePosition pos = new ParsePosition(0);
            df.parse(cellData, pos);
            if (pos.getErrorIndex() >= 0 || pos.getIndex() != cellData.length()) {
                throw new ParseException(cellData, pos.getIndex());
            }
        } catch (ParseException e) {
            throw new CellDataValidationException();
        }
    }

    private static void validateDecimal(String cellData) throws CellDataValidationException {
        // Accepts an optional sign, then digits with an optional fraction or a leading dot:
        // "-12.50", "5." and ".5" pass, while "1e3" and "1,5" fail.
        if (!cellData.matches("(\\+|-)?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)")) {
            throw new CellDataValidationException();
        }
    }

    private static void validateInteger(String cellData) throws CellDataValidationException {
        if (!cellData.matches("^(-)?\\d+$")) {
            throw new CellDataValidationException();
        }
        try {
            // The regex allows any length, so this parse bounds the value to the int range:
            // "2147483647" passes and "2147483648" fails. A leading plus is already rejected by
            // the regex.
            int value = Integer.parseInt(cellData);
        } catch (NumberFormatException e) {
            throw new CellDataValidationException();
        }
    }

    public static boolean validatePattern(String cellValue, String regex) {
        if (StringUtils.isBlank(regex)) return true;
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(cellValue);
        return matcher.matches();
    }

    public static boolean validateEnumerations(Map<String, List<EnumerateItem>> enumerationsMap, String conceptId, String value) {
        if (CollectionUtils.isEmpty(enumerationsMap)) return true;
        // An empty map, or no list for the concept, means no restriction. Otherwise the value must
        // equal some member exactly, case included.
        List<EnumerateItem> enumerateItems = enumerationsMap.get(conceptId);
        if (CollectionUtils.isEmpty(enumerateItems)) return true;
        for (EnumerateItem enumerateItem : enumerateItems) {
            if (enumerateItem == null) continue;
            if (StringUtils.equals(enumerateItem.getMember(), value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean validateUnitContent(String value) {
        if (StringUtils.isBlank(value)) return true;
        // StringUtils.split drops empty tokens, so the text must hold exactly two non-empty parts.
        // "iso4217:usd" upper-cases to USD and passes, and "xbrli:PURE" and "xbrli:shares" pass;
        // the prefix itself is case-sensitive.
        String[] measureParts = StringUtils.split(value, ":");
        if (measureParts.length != 2) return false;
        String measureCode = measureParts[1].toUpperCase();
        if (StringUtils.equals(measureParts[0], "iso4217") && AVAILABLE_CURRENCIES.contains(measureCode)) {
            return true;
        } else if (StringUtils.equals(measureParts[0], "xbrli")) {
            return StringUtils.equalsIgnoreCase(measureParts[1], "SHARES") || StringUtils.equalsIgnoreCase(measureParts[1], "PURE");
        }
        return false;
    }

    private CellValidator() {
    }
}
