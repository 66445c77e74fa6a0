package ru.ixravik.xbrl.core.model;

import com.fasterxml.jackson.annotation.JsonBackReference;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import ru.ixravik.xbrl.core.model.arelle.variables.XbrlFactVariable;
import ru.ixravik.xbrl.core.model.arelle.variables.XbrlGeneralVariable;
import ru.ixravik.xbrl.core.model.arelle.variables.XbrlVariable;

/**
 * Формула (valueAssertion или existenceAssertion) из вывода Arelle formulae. Хранится вместе с
 * отчетом; переменные не хранятся и есть только у формул, разобранных из файла.
 */
@Data
@ToString(exclude = "xbrlReport")
@EqualsAndHashCode(exclude = "xbrlReport")
@Entity
public class XbrlFormula {

    @Id
    @GeneratedValue
    private Long id;

    // id формулы в выводе Arelle
    private String name;

    private String severity;

    private String roleId;

    // Название роли, по нему формулы группируются для выбора при проверке
    @Column(length = 4096)
    private String roleLabel;

    // valueAssertion или existenceAssertion
    private String type;

    // Текст сообщения формулы
    @Column(length = 4096)
    private String label;

    @Lob
    private String expression;

    // Без предусловия в выводе Arelle формула обязательна
    private boolean precondition = true;

    @ManyToOne(fetch = FetchType.LAZY)
    @JsonBackReference
    private XbrlReport xbrlReport;

    // Переменные в порядке документа
    @Transient
    private List<XbrlVariable> variables = new ArrayList<>();

    public List<XbrlFactVariable> getFactVariables() {
        return variables.stream()
                .filter(XbrlFactVariable.class::isInstance)
                .map(XbrlFactVariable.class::cast)
                .collect(Collectors.toList());
    }

    public List<XbrlGeneralVariable> getGeneralVariables() {
        return variables.stream()
                .filter(XbrlGeneralVariable.class::isInstance)
                .map(XbrlGeneralVariable.class::cast)
                .collect(Collectors.toList());
    }
}
