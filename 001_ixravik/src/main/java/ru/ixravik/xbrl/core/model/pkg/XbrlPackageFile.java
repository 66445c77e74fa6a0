/*
 * Describes one file of a reporting package as a name and a description, bound by JAXB through its
 * fields.
 */
package ru.ixravik.xbrl.core.model.pkg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Файл пакета отчётности в служебном файле (FileItem): имя и описание.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class XbrlPackageFile {
    /**
     * The capitalized element names are the ones read and written in the XML, so renaming the
     * fields changes nothing there.
     */
    @XmlElement(name = "Name")
    private String name;
    @XmlElement(name = "Description")
    private String description;
}
