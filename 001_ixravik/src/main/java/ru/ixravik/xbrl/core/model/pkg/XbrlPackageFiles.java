/*
 * JAXB wrapper that marshals a list of package file entries as repeated FileItem elements, with
 * Lombok-generated accessors.
 */
package ru.ixravik.xbrl.core.model.pkg;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class XbrlPackageFiles {
    @XmlElement(name = "FileItem")
    private List<XbrlPackageFile> files;

    /**
     * Starts with an empty mutable list, so callers can append through getFiles() without a null
     * check.
     */
    public XbrlPackageFiles() {
        files = new ArrayList<>();
    }
}
