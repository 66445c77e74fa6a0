package ru.ixravik.xbrl.core.model;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Концепт роли представления (pre.xml Arelle): имя, метка, документация, тип и порядок.
 * The parent and child links serve only while pre.xml is parsed and are not stored.
 */
@Data
@ToString(exclude = {"xbrlReport", "parentConcept", "presentationConceptList"})
@EqualsAndHashCode(exclude = {"xbrlReport", "parentConcept", "presentationConceptList"})
@Entity
public class PresentationConcept {

    @Id
    @GeneratedValue
    private Long id;

    private String name;

    @Column(length = 4096)
    private String label;

    @Lob
    private String documentation;

    private String type;

    // ORDER is an SQL keyword, so the column gets another name.
    @Column(name = "conceptOrder")
    private float order;

    @JsonBackReference
    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(name = "FK_PRESENTATION_CONCEPT_REPORT"))
    private XbrlReport xbrlReport;

    @Transient
    @JsonIgnore
    private PresentationConcept parentConcept;

    @Transient
    @JsonIgnore
    private List<PresentationConcept> presentationConceptList = new ArrayList<>();
}
