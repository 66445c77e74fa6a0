/*
 * Plain data for a taxonomy entry point with its Russian labels; Lombok supplies accessors.
 */
package ru.ixravik.delta.pped.model.dto;

import java.util.TreeMap;

import lombok.Data;

@Data
public class DtoTaxonomyEntryPoint {
  private Long id;
  private String nfoType;
  private String reportType;
  private String reportPeriodType;
  /**
   * Starts empty rather than null; TreeMap keeps keys in sorted order.
   */
  private TreeMap<String, String> pathToXsd=new TreeMap<>();
  private String nfoTypeRus;//Форма отчетности
  private String reportTypeRus;//Отчетная форма
  private String reportTypeRusSafe;
  private String reportPeriodTypeRus;//Период
  private String reportMsgRus;//Сообщение
}
