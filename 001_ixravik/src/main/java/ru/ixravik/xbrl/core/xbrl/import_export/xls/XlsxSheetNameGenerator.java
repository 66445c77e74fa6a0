/*
 * Turns report role names into Excel sheet names that are unique regardless of letter case. Each
 * name has its symbols stripped and is cut to 31 characters. The output list keeps the input order
 * and size, one sheet name per role.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xls;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class XlsxSheetNameGenerator {

  public final static int MAX_SHEET_NAME_LENGTH = 31;

  public static List<String> generateSheetNames(List<String> roleNames) {
    List<String> sheetNames = new ArrayList<>();
    Set<String> usedNames = new HashSet<>();
    roleNames.stream().forEach((rn) -> {
      int usedCount = 0;
      String sheetName;
      // The first attempt (count 0) has no suffix; on a case-insensitive clash it retries with _1,
      // _2 and so on until the lowercase name is unused.
      do {
        sheetName = createNumeratedSheetName(rn, usedCount);
        usedCount++;
      } while (usedNames.contains(sheetName.toLowerCase()));
      usedNames.add(sheetName.toLowerCase());
      sheetNames.add(sheetName);
    });
    return sheetNames;
  }

  private static String createNumeratedSheetName(String rn, Integer count) {
    String prepared = rn.replaceAll("[^A-Za-zА-Яа-я0-9 ]", "");
    if (count == 0) {
      return StringUtils.left(prepared, MAX_SHEET_NAME_LENGTH);
    } else {
      // место под "_" и номер
      int numberDigitsCount = (int) (Math.log10(count) + 1);
      return StringUtils
          .left(prepared, MAX_SHEET_NAME_LENGTH - 1 - numberDigitsCount) +
          "_" + count;
    }
  }

  private XlsxSheetNameGenerator() {

  }
}
