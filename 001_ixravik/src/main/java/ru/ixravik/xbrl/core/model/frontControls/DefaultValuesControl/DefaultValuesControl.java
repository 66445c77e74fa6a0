/*
 * A persisted control whose fact variables get their missing fallback values filled in from their
 * own expressions when the list is set, before the superclass stores it. General variables are
 * refused with an error log and never stored. The copy constructor carries over only the role,
 * name and expression.
 */
package ru.ixravik.xbrl.core.model.frontControls.DefaultValuesControl;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.arelle.variables.XbrlFactVariable;
import ru.ixravik.xbrl.core.model.arelle.variables.XbrlGeneralVariable;
import ru.ixravik.xbrl.core.model.frontControls.XbrlBaseControl;

@Entity
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@ToString
@Data
@Table(name = "defaultValuesControls")
public class DefaultValuesControl extends XbrlBaseControl {
    private static final Logger log = LoggerFactory.getLogger(DefaultValuesControl.class);

    /**
     * Back-reference to the owning role; Jackson skips it when serialising to JSON.
     */
    @JsonIgnore
    @ManyToOne
    private XbrlReportRole xbrlReportRole;


    /**
     * Only role, name and expression are copied; every other field keeps its default.
     */
    public DefaultValuesControl(DefaultValuesControl parentControl) {
        this.setXbrlReportRole(parentControl.getXbrlReportRole());
        this.setName(parentControl.getName());
        this.setExpression(parentControl.getExpression());
    }

    @Override
    public void setXbrlFactVariableList(List<XbrlFactVariable> xbrlFactVariableList) {
        // Fallbacks are filled before the list is handed to the superclass, so the stored
        // variables already carry them.
        xbrlFactVariableList.stream().forEach(xbrlFactVariable -> settFallBackValue(xbrlFactVariable));
        super.setXbrlFactVariableList(xbrlFactVariableList);
    }

    @Override
    public void setXbrlGeneralVariableList(List<XbrlGeneralVariable> xbrlGeneralVariableList) {
        // The list is never passed to the superclass, so general variables are dropped.
        log.error("The control of default values is passed to general variable");
    }

    /**
     * Получение fallBackValue из expression если его нет
      */
    private void settFallBackValue(XbrlFactVariable xbrlFactVariable) {
        // Only variables with no fallback and a non-null expression are touched. For example, the
        // expression fallbackValue = string("0") passes the anchored check; the second pattern
        // then finds ("0"), and stripping the bracket and quote pairs leaves 0. A non-matching
        // expression gets an empty fallback.
        if (xbrlFactVariable.getFallBackValue() == null && xbrlFactVariable.getExpression() != null) {
            Pattern pattern = Pattern.compile("^fallbackValue\\s?=\\s?string\\(\"\\S*\"\\)");
            Matcher matcher = pattern.matcher(xbrlFactVariable.getExpression());
            if (matcher.find()) {
                pattern = Pattern.compile("\\(\"\\S*\"\\)");
                matcher = pattern.matcher(xbrlFactVariable.getExpression());
                if (matcher.find()) {
                    xbrlFactVariable.setFallBackValue(matcher.group(0).replace("(\"", "").replace("\")", ""));
                }
            }
            else xbrlFactVariable.setFallBackValue("");
        }
    }
}
