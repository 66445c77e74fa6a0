/*
 * JPA entity recording one report package in a registry table, with a database-generated key and
 * Lombok-generated accessors and constructors.
 */
package ru.ixravik.xbrl.core.model_main;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Entity
@NoArgsConstructor
@AllArgsConstructor
public class ReportReestrEntry {
    
    /**
     * The database assigns the id on insert, so it stays null until the entity is persisted; the
     * all-args constructor still takes it as its first argument.
     */
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    
    private Integer DeltaReestrId;
    private String packageFileName;
    private String xsdPath;
    private Integer lastState;
    private Date lastChanges;
    private Date deltaSync;
    private String userDefinedId;
    private Date reportDate;
    private String metadataVersion;
    private String taxonomyDescriptionVersion;
    private String entryPointVersion;
    private String packInfo;
    private Date reportClosedDate;
    
}
