package ru.ixravik.delta.pped.model.dto;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Загруженный файл пакета метаданных: ОУИД, id загруженного объекта (таксономии или шаблона), имя
 * и тип файла, версия метаданных.
 */
@Data
@NoArgsConstructor
@Entity
public class MetadataPack {
  @Id
  @GeneratedValue
  private Long id;
  private String ouid;
  private Long dataId;
  private String fileName;
  private String fileType;
  private String metadataVersion;

  public MetadataPack(String ouid, Long dataId, String fileName, String fileType, String metadataVersion) {
    this.ouid = ouid;
    this.dataId = dataId;
    this.fileName = fileName;
    this.fileType = fileType;
    this.metadataVersion = metadataVersion;
  }
}
