/*
 * Binds one referenceLinkbase XML element to a JPA table row, so JAXB reads the object and JPA
 * saves it. JAXB reads fields directly. The reference parts carrying @XmlElement come from the
 * cbr-ref extension namespace, while the other fields map by their field names. Lombok generates
 * the no-argument constructor that JAXB and JPA need, plus accessors, equals, hashCode and
 * toString.
 */
package ru.ixravik.xbrl.converter.model.reference_linkbase;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The Lombok-generated equality compares every field, not just the name key. Two objects with the
 * same name but different text are therefore not equal.
 */
@XmlRootElement(name = "referenceLinkbase")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@NoArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ReferenceLinkbase {
    /**
     * The name is the primary key and has no generated value, so it must be set before the entity
     * is persisted. Two rows with the same name conflict.
     */
    @Id
    @Column (length = 4096)
    private String name;

    /**
     * Long free text is stored as CLOB so it is not bounded by a column length.
     */
    @Lob
    @Column (columnDefinition="CLOB")
    private String label;
    @Lob
    @Column (columnDefinition="CLOB")
    private String text;
    /**
     * Unlike the neighbouring text fields, the link role stays a bounded column of at most 4096
     * characters.
     */
    @Column (length = 4096)
    private String linkrole;
    @Lob
    @Column (columnDefinition="CLOB")
    private String linkroleLabel;

// elements
    @Lob
    @Column (columnDefinition="CLOB")
    @XmlElement(name = "TipOtchityvayushhejsyaOrganizaczii", namespace = "http://www.ixravik.ru/xbrl/ext/cbr-ref")
    private String tipOtchityvayushhejsyaOrganizaczii;
    @Lob
    @Column (columnDefinition="CLOB")
    @XmlElement(name = "TipOtchetnosti", namespace = "http://www.ixravik.ru/xbrl/ext/cbr-ref")
    private String tipOtchetnosti;
    @Lob
    @Column (columnDefinition="CLOB")
    @XmlElement(name = "NomerNormativnogoAkta", namespace = "http://www.ixravik.ru/xbrl/ext/cbr-ref")
    private String nomerNormativnogoAkta;
    @Lob
    @Column (columnDefinition="CLOB")
    @XmlElement(name = "NaimenovanieNormativnogoAkta", namespace = "http://www.ixravik.ru/xbrl/ext/cbr-ref")
    private String naimenovanieNormativnogoAkta;

    @XmlElement(name = "DataPublikacziiNormativnogoAkta", namespace = "http://www.ixravik.ru/xbrl/ext/cbr-ref")
    private String dataPublikacziiNormativnogoAkta;
    @Lob
    @Column (columnDefinition="CLOB")
    @XmlElement(name = "NazvanieOtchetaIliFormyIliPrimechaniya", namespace = "http://www.ixravik.ru/xbrl/ext/cbr-ref")
    private String nazvanieOtchetaIliFormyIliPrimechaniya;
    @Lob
    @Column (columnDefinition="CLOB")
    @XmlElement(name = "KodFormi", namespace = "http://www.ixravik.ru/xbrl/ext/cbr-ref")
    private String kodFormi;
    @Lob
    @Column (columnDefinition="CLOB")
    @XmlElement(name = "NaimenovanieRazdelaIliTabliczy", namespace = "http://www.ixravik.ru/xbrl/ext/cbr-ref")
    private String naimenovanieRazdelaIliTabliczy;
    @Lob
    @Column (columnDefinition="CLOB")
    @XmlElement(name = "NaimenovaniePodrazdela", namespace = "http://www.ixravik.ru/xbrl/ext/cbr-ref")
    private String naimenovaniePodrazdela;
    @Lob
    @Column (columnDefinition="CLOB")
    @XmlElement(name = "KodVEnp", namespace = "http://www.ixravik.ru/xbrl/ext/cbr-ref")
    private String kodVEnp;
    @Lob
    @Column (columnDefinition="CLOB")
    @XmlElement(name = "NaimenovanieVEnp", namespace = "http://www.ixravik.ru/xbrl/ext/cbr-ref")
    private String naimenovanieVEnp;
    @Lob
    @Column (columnDefinition="CLOB")
    @XmlElement(name = "KorrespondiruyushhijPokazatelBfo", namespace = "http://www.ixravik.ru/xbrl/ext/cbr-ref")
    private String korrespondiruyushhijPokazatelBfo;
}
