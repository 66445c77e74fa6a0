package ru.ixravik.xbrl.core.taxonomy.taxonomy_package.data.taxonomy_package;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * Метаданные пакета таксономии из taxonomyPackage.xml (tp:taxonomyPackage): идентификатор, имя и
 * версия. Other elements of the file are not read.
 */
@Data
@XmlRootElement(name = "taxonomyPackage")
@XmlAccessorType(XmlAccessType.FIELD)
public class TaxonomyPackage {

    private String identifier;

    private String name;

    private String version;
}
