/*
 * Declares a service-expression enum with BREAK_PAGE as its one constant, a map keyed by it and a
 * static cell-value check.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xls;

import java.util.Map;

public class XlsxTemplateServiceExpressions {

  public enum ServiceExpressions
  {
    BREAK_PAGE
  }

  Map<ServiceExpressions, wordActions> dicCommand;

  public static boolean checkValue(String cellValue) {
    return true;
  }

}
