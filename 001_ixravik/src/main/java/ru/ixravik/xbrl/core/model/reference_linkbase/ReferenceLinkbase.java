/*
 * Holds one reference-linkbase entry as an object that JAXB maps to and from XML and JPA stores as
 * a table row keyed by name. Lombok supplies accessors, equals, hashCode and toString, while JAXB
 * reads and writes the fields directly.
 */
package ru.ixravik.xbrl.core.model.reference_linkbase;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement(name = "referenceLinkbase")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Data
public class ReferenceLinkbase {
    /**
     * The name is the primary key, so each stored entry needs a distinct, non-null name of at most
     * 4096 characters.
     */
    @Id
    @Column(length = 4096)
    private String name;

    @Lob
    private String label;

    @Lob
    private String text;

    @Column(length = 4096)
    private String linkrole;

    @Lob
    private String linkroleLabel;

    /**
     * This field and those below it, except the date, are large-object columns that take any
     * length. Each is bound to an element of that exact name in the extension namespace.
     */
    @Lob
    @XmlElement(name = "TipOtchityvayushhejsyaOrganizaczii", namespace = "http://www.ixravik.ru/xbrl/ext/cbr-ref")
    private String tipOtchityvayushhejsyaOrganizaczii;

    @Lob
    @XmlElement(name = "TipOtchetnosti", namespace = "http://www.ixravik.ru/xbrl/ext/cbr-ref")
    private String tipOtchetnosti;

    @Lob
    @XmlElement(name = "NomerNormativnogoAkta", namespace = "http://www.ixravik.ru/xbrl/ext/cbr-ref")
    private String nomerNormativnogoAkta;

    @Lob
    @XmlElement(name = "NaimenovanieNormativnogoAkta", namespace = "http://www.ixravik.ru/xbrl/ext/cbr-ref")
    private String naimenovanieNormativnogoAkta;

    @XmlElement(name = "DataPublikacziiNormativnogoAkta", namespace = "http://www.ixravik.ru/xbrl/ext/cbr-ref")
    private String dataPublikacziiNormativnogoAkta;

    @Lob
    @XmlElement(name = "NazvanieOtchetaIliFormyIliPrimechaniya", namespace = "http://www.ixravik.ru/xbrl/ext/cbr-ref")
    private String nazvanieOtchetaIliFormyIliPrimechaniya;

    @Lob
    @XmlElement(name = "KodFormi", namespace = "http://www.ixravik.ru/xbrl/ext/cbr-ref")
    private String kodFormi;

    @Lob
    @XmlElement(name = "NaimenovanieRazdelaIliTabliczy", namespace = "http://www.ixravik.ru/xbrl/ext/cbr-ref")
    private String naimenovanieRazdelaIliTabliczy;

    @Lob
    @XmlElement(name = "NaimenovaniePodrazdela", namespace = "http://www.ixravik.ru/xbrl/ext/cbr-ref")
    private String naimenovaniePodrazdela;

    @Lob
    @XmlElement(name = "KodVEnp", namespace = "http://www.ixravik.ru/xbrl/ext/cbr-ref")
    private String kodVEnp;

    @Lob
    @XmlElement(name = "NaimenovanieVEnp", namespace = "http://www.ixravik.ru/xbrl/ext/cbr-ref")
    private String naimenovanieVEnp;

    @Lob
    @XmlElement(name = "KorrespondiruyushhijPokazatelBfo", namespace = "http://www.ixravik.ru/xbrl/ext/cbr-ref")
    private String korrespondiruyushhijPokazatelBfo;

    /**
     * JPA and JAXB both create instances through this no-argument constructor before filling in
     * the fields.
     */
    public ReferenceLinkbase() {
    }

}
