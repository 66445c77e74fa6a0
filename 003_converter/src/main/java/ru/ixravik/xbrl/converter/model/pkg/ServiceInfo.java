/*
 * Holds the service details of an XBRL package, with each field bound by JAXB to a named XML
 * element and accessors generated by Lombok.
 */
package ru.ixravik.xbrl.converter.model.pkg;

import javax.xml.bind.annotation.XmlElement;

import lombok.Data;

@Data
public class ServiceInfo {
    @XmlElement(name = "Name")
    private String name;
    @XmlElement(name = "Type_Message")
    private String typeMessage;
    @XmlElement(name = "Files")
    private XbrlPackageFiles files;
    @XmlElement(name = "ReportDate")
    private String reportDate;
}
