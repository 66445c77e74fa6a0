package ru.ixravik.xbrl.core.model.frontControls;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import lombok.Data;

import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;

import ru.ixravik.xbrl.core.model.arelle.variables.XbrlFactVariable;
import ru.ixravik.xbrl.core.model.arelle.variables.XbrlGeneralVariable;

/**
 * Общая часть контролей, построенных по формуле: имя и сообщение формулы, роль и переменные.
 * Каждый вид контроля хранится в своей таблице; переменные факта ссылаются на контроль через
 * колонку control_id, общие переменные не хранятся.
 */
@Data
@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public abstract class XbrlBaseControl {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    private String name;

    @Column(length = 4096)
    private String message;

    // systemId роли отчета, к которой относится контроль
    private String roleSystemId;

    @Lob
    private String expression;

    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "control_id")
    @LazyCollection(LazyCollectionOption.FALSE)
    private List<XbrlFactVariable> xbrlFactVariableList = new ArrayList<>();

    @Transient
    private List<XbrlGeneralVariable> xbrlGeneralVariableList = new ArrayList<>();

}
