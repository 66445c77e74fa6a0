/*
 * Stores one named parameter of a package as a JPA entity keyed by its qualified name, holding a
 * date value, a string value and an "as" field. Jackson reads the JSON "value" into a Date through
 * DateFromStringDeserializer. The link to the owning package is loaded lazily, hidden from JAXB,
 * and left out of toString, equals and hashCode.
 */
package ru.ixravik.xbrl.core.model;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;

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

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.utils.DateFromStringDeserializer;

@Data
@Entity
@Table
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
@XmlAccessorType(XmlAccessType.FIELD)
public class XbrlParameter {

    @Id
    private String qName;

    // The field and its setter carry the same JSON name and deserializer, so both bindings parse
    // "value" the same way.
    @JsonProperty(value = "value")
    @JsonDeserialize(using = DateFromStringDeserializer.class)
    private Date value;

    private String stringValue;

    private String as;

    // @JsonBackReference leaves the package out when writing JSON. The Lombok exclusions keep
    // toString, equals and hashCode from touching the lazy proxy.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(foreignKey = @ForeignKey(name = "FK_XBRL_PARAMETER_PACKAGE"))
    @JsonBackReference
    @XmlTransient
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private XbrlPackage xbrlPackage;

    @JsonProperty(value = "value")
    @JsonDeserialize(using = DateFromStringDeserializer.class)
    public void setValue(Date date) {
        this.value = date;
    }

}
