package ru.ixravik.delta.pped.model.dto;

import java.util.Date;

import lombok.Data;

@Data
public class DtoTemplate {
  private Long id;
  private Date createDate;
  private String name;
  private int version;
  private String entryPoint;
  private String taxonomyVersion;
  private String taxonomyDescriptionVersion;
}
