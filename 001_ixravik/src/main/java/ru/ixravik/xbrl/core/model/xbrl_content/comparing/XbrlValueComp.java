package ru.ixravik.xbrl.core.model.xbrl_content.comparing;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;

import lombok.Data;

import org.hibernate.annotations.GenericGenerator;

/**
 * Факт отчёта, с которым сравниваются данные пакета (таблица XBRLVALUECOMP, читается SQL в
 * XbrlComparingService). Its id is a generated UUID.
 */
@Data
@Entity
public class XbrlValueComp {

    @Id
    @GeneratedValue(generator = "uuid2")
    @GenericGenerator(name = "uuid2", strategy = "uuid2")
    private String id;

    @Column(length = 2048)
    private String elementLabel;

    @Column(length = 8092)
    private String xbrlContextId;

    @Lob
    private String value;
}
