/*
 * Carries one uploaded taxonomy package as a plain data object whose getters, setters, equals and
 * hashCode come from Lombok.
 */
package ru.ixravik.delta.pped.model.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import lombok.Data;

@Data
public class DtoTaxonomy {
  private Long id;
  private String fileName;
  private Date uploadTime;
  private String filePath;
  private Boolean active;
  private Boolean current;
  private String taxonomyPackageIdentifier;
  private String taxonomyPackageName;
  private String taxonomyPackageVersion;
  private String descriptionVersion;
  private Date descriptionDateBegin;
  private Date descriptionDateEnd;
  private Date descriptionDatePublic;
  private String descriptionComments;
  /**
   * Starts as an empty mutable list, so callers can add entry points without a null check.
   */
  private List<DtoTaxonomyEntryPoint> dtoTaxonomyEntryPoints = new ArrayList<>();
}
