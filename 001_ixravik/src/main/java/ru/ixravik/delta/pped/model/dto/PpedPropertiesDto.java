/*
 * Carries the package extension plus the application name, version and date as a Lombok data
 * object.
 */
package ru.ixravik.delta.pped.model.dto;

import java.util.Date;
import lombok.Data;

@Data
public class PpedPropertiesDto {
  private String packageExtension;
  private String appVersion;
  private String appName;
  private Date appDate;
}
