/*
 * A JPA entity holding one record's metadata: dates, plugin, status, file location and codes.
 * Lombok generates the accessors, equality, toString and both constructors.
 */
package ru.ixravik.delta.pped.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Data
@AllArgsConstructor
@NoArgsConstructor
public class DtoDeltaReestr {
    
    /**
     * The database assigns this key on insert, so it is null on new instances. JsonIgnore keeps it
     * out of JSON, apart from the serialized id below.
     */
    @Id
    @JsonIgnore
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer storageID;

    private Integer id;
    private LocalDate dateReport;
    private LocalDateTime dateCreate;
    private LocalDateTime dateModif;
    private String pluginId;
    private String pluginVersion;
    private Integer statusReport;
    private String repName;
    private String fileName;
    private String fileDir;
    private String formCode;
    private String bic;
    private String okud;
}
