package ru.ixravik.xbrl.core.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

import lombok.Data;

/**
 * Вложение пакета отчётности: имя файла (в хранилище вложений и в папке attachments архива) и
 * описание.
 */
@Data
@Entity
@XmlAccessorType(XmlAccessType.FIELD)
public class Attachment {

    @Id
    @GeneratedValue
    @XmlTransient
    private Long id;

    private String name;

    private String description;
}
