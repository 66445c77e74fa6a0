/*
 * Holds the file sets listed under a metadata record's complects element, mapped by JAXB straight
 * onto the fields, with Lombok supplying the accessors.
 */
package ru.ixravik.delta.pped.model.xml.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class MetaInfoComplects {
    @XmlElement(name = "complect_meta_info")
    private String complectMetaInfo;
    @XmlElement(name = "complect_metadata")
    private String complectMetaData;
    /**
     * Each repeated complect_printform element becomes one entry in this array, in document order.
     */
    @XmlElement(name = "complect_printform")
    private  String[] complectPrintForms;
    @XmlElement(name = "complect_pak")
    private String complectPak;
    /**
     * The required and nillable flags shape the generated schema, so entries may be written as
     * xsi:nil.
     */
    @XmlElement(name = "complect_nsi", required = true, nillable = true)
    private String[] complectNsi;
    @XmlElement(name = "complect_query", required = true, nillable = true)
    private String[] complectQuery;
}
