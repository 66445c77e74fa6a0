/*
 * JPA entity for one extra parameter of a package, keyed by its qualified name and holding a date
 * value, a string value or both. It is also marshalled to XML from its fields.
 */
package ru.ixravik.xbrl.converter.model;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.utils.DateAdapter;

/**
 * класс для хранения дополнительных параметров
 */
@Data
@Entity
@Table
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
@XmlAccessorType(XmlAccessType.FIELD)
public class XbrlParameter {
    // The qualified name alone is the primary key, so each name maps to one row whatever package
    // it belongs to.
    @Id
    private String qName;
    /**
     * значение в виде даты
     */
    @Column(name = "value1")
    @XmlJavaTypeAdapter(DateAdapter.class)
    private Date value;
    private String stringValue;
    // Loaded lazily and kept out of JSON, XML, toString, equals and hashCode, so none of these
    // touches the lazy package proxy.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(foreignKey = @ForeignKey(name = "FK_XBRL_PARAMETER_PACKAGE"))
    @JsonBackReference
    @XmlTransient
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private XbrlPackage xbrlPackage;
}
