/*
 * Static string helpers for quoting, calculation-weight formatting, lenient integer parsing,
 * case-insensitive counting, in-place regex replacement in a UTF-8 file and Russian noun forms for
 * counts.
 */
package ru.ixravik.xbrl.core.utils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

public class TextUtils {

    /**
     * Возвращает выражение с заключением в кавычки
     *
     * @param text исходное выражение
     * @return результирующее выражение
     */
    public static String quotedText(String text) {
        // A null text gives the quoted word null.
        return "\"" + text + "\"";
    }

    /**
     * Удаляет двойные кавычки в начале и в конце строки
     *
     * @param text входящий текст
     * @return текст без граничных кавычек
     */
    public static String removeBoundaryQuotes(String text) {
        // Removes at most one quote at each end, so text wrapped in two quotes keeps one on each
        // side; a lone quote becomes empty.
        return text.replaceAll("^\"|\"$", "");
    }

    /**
     * Reads the whole file into memory and rewrites it; regex and replacement follow
     * String.replaceAll, so "$" and "\" in the replacement are special. Errors are only printed,
     * and a failed read leaves the file untouched.
     */
    public static void replaceInFile(String fileName, String regex, String replacement) {
        Path path = Paths.get(fileName);
        Charset charset = StandardCharsets.UTF_8;

        String content = null;
        try {
            content = new String(Files.readAllBytes(path), charset);
            content = content.replaceAll(regex, replacement);
            Files.write(path, content.getBytes(charset));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the sign and coefficient of one term of a sum: "2" not first gives " + 2", "-0.5"
     * first gives " -0.5", "-1" not first gives " - ", and "1" first gives a single space. A blank
     * weight or a null isFirst gives an empty string.
     */
    public static String buildCalculationWeightValue(String weight, Boolean isFirst) {
        String result = "";
        if (StringUtils.isBlank(weight) || isFirst == null) {
            return result;
        }
        String value;
        String sign;
        boolean isMinus = StringUtils.startsWith(weight, "-");
        if (isMinus) {
            value = StringUtils.substring(weight, 1);
            sign = "-";
        } else {
            value = weight;
            sign = "+";
        }
        boolean isOne = StringUtils.equals(value, "1") || StringUtils.equals(value, "1.0");

        if (!isFirst) {
            sign = " " + sign + " ";
        } else {
            if (sign.equals("+")) {
                sign = " ";
            } else {
                sign = " " + sign;
            }
        }
        if (isOne) {
            return sign;
        } else {
            return sign + value;
        }

    }

    /**
     * Преобразует входную строку в целое. При неудаче возвращает null
     *
     * @param str строка, содержащая число
     * @return результат преобразования
     */
    public static Integer parseIntSafe(String str) {
        try {
            // Null, blank, padded or out-of-range input all throw NumberFormatException here and
            // so give null.
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Integer countMatchesIgnoreCase(String str, String subStr) {
        if (StringUtils.isBlank(str) || StringUtils.isBlank(subStr)) {
            return 0;
        }
        String upperStr = str.toUpperCase();
        String upperSubStr = subStr.toUpperCase();
        // Counts non-overlapping matches: "aAa" with "aa" gives 1.
        return StringUtils.countMatches(upperStr, upperSubStr);

    }

    public static boolean isNullorBlack(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * Форма существительного для числа: 1 правило, 2 правила, 5 правил (11-14 - как 5).
     */
    public static String getNoun(int number, String one, String two, String five) {
        // E.g. 111 leaves 11, so five; 22 leaves 2, so two; -21 leaves 1, so one.
        int n = Math.abs(number) % 100;
        if (n >= 11 && n <= 14) return five;
        n %= 10;
        if (n == 1) return one;
        if (n >= 2 && n <= 4) return two;
        return five;
    }

    private TextUtils() {
    }
}
