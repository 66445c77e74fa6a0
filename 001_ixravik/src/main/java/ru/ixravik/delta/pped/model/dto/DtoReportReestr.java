/*
 * Holds one report registry entry as plain data; Lombok @Data generates its accessors, equals,
 * hashCode and toString.
 */
package ru.ixravik.delta.pped.model.dto;

import java.util.Date;

import lombok.Data;

@Data
public class DtoReportReestr {
  private Integer id;
  private String fileName;
  /**
   * Primitive, so it defaults to false and Lombok names its getter isFileExists.
   */
  private boolean fileExists;
  private Date dateReestr;
  private String deltaRegistryId;
  private Integer state;
  private String userDefinedId;
  private Date reportDate;
  private String printedFileNameDocx;
  private String printedFileNameXlsx;
  private String uid;

  private String metadataVersion;
  private String taxonomyDescriptionVersion;
  private String entryPointVersion;

  private String packInfo;
  private Date reportClosedDate;//Дата закрытия отчета
}
