/*
 * Parses summary formula expressions into at most three SummaryControlDTO entries, one per
 * fraction role, keyed by the role's enum name. addExpression finds each role's variable name by
 * regex and registers it as a null placeholder in that DTO's variable map. addXbrlFactVariable
 * then fills matching placeholders and derives the DTO's axis concept name. Message, name, subject
 * and role id are held here and copied onto every DTO, both when set and after each addExpression,
 * so their order against expressions does not matter.
 */
package ru.ixravik.xbrl.core.model.frontControls.SummaryControls;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.model.arelle.variables.XbrlFactVariable;

@EqualsAndHashCode
@ToString
public class SummaryControlService {
    private static final Logger log = LoggerFactory.getLogger(SummaryControlService.class);
    private String message = "";
    private String name = "";
    private String subject = "";
    @Getter
    private String roleSystemId = "";
    private Map<String, XbrlFactVariable> mapXbrlFactVarible = new HashMap<>();
    /**
     * Keyed by role name, so it never holds more than three DTOs.
     */
    private Map<String, SummaryControlDTO> mapSummaryControlDTO = new HashMap<>();

    /**
     * Scans in HashMap order and returns the first DTO whose axis concept name equals conceptName
     * ignoring case, or null when none does.
     */
    public SummaryControlDTO getSummaryControlDTO(String conceptName) {
        for (Map.Entry<String, SummaryControlDTO> summaryControlDTOEntry : mapSummaryControlDTO.entrySet()) {
            if (StringUtils.equalsIgnoreCase(summaryControlDTOEntry.getValue().getAxisConceptName(), conceptName)) {
                return summaryControlDTOEntry.getValue();
            }
        }
        return null;
    }

    /**
     * Stores the value and pushes it to each existing DTO; DTOs created later receive it when
     * addExpression re-applies it.
     */
    public void setMessage(String message){
        this.message = message;
        setMessage();

    }

    private void setMessage() {
        if (!mapSummaryControlDTO.isEmpty()) {
            mapSummaryControlDTO.entrySet().stream().forEach(SummaryControlEntry -> {
                SummaryControlEntry.getValue().setMessage(message);
            });
        }
    }

    public void setName(String name){
        this.name = name;
        setName();
    }

    private void setName() {
        if (!mapSummaryControlDTO.isEmpty()) {
            mapSummaryControlDTO.entrySet().stream().forEach(SummaryControlEntry -> {
                SummaryControlEntry.getValue().setName(name);
            });
        }
    }

    public void setSubject(String subject){
        this.subject = subject;
        setSubject();
    }

    private void setSubject() {
        if (!mapSummaryControlDTO.isEmpty()) {
            mapSummaryControlDTO.entrySet().stream().forEach(SummaryControlEntry -> {
                SummaryControlEntry.getValue().setSubject(subject);
            });
        }
    }

    public void setRoleSystemId(String roleSystemId){
        this.roleSystemId = roleSystemId;
        setRoleSystemId();
    }

    private void setRoleSystemId() {
        if (!mapSummaryControlDTO.isEmpty()) {
            mapSummaryControlDTO.entrySet().stream().forEach(SummaryControlEntry -> {
                SummaryControlEntry.getValue().setRoleSystemId(roleSystemId);
            });
        }
    }

    /**
     * Each pattern is searched once, so only its first match counts. For "number($v1) +
     * number($v2) div number($v3)" this yields v1 as WholePart, v2 as Numerator and v3 as
     * Denominator. A role with no match leaves its DTO untouched.
     */
    public void addExpression(String expression) {

        mapSummaryControlDTO.putAll(checkRegexVariable(
                expression,
                "number\\(\\$v\\d+\\) ?\\+",
                SummaryFractionElement.WholePart
        ));
        mapSummaryControlDTO.putAll(checkRegexVariable(
                expression,
                "number\\(\\$v\\d+\\) div",
                SummaryFractionElement.Numerator
        ));
        mapSummaryControlDTO.putAll(checkRegexVariable(
                expression,
                "div number\\(\\$v\\d+\\)",
                SummaryFractionElement.Denominator
        ));
        setMessage();
        setName();
        setSubject();
        setRoleSystemId();
    }

    /**
     * Only names already registered by addExpression are filled, so addExpression must run first
     * and other variables are ignored. A concept mismatch is logged, not rethrown, and the
     * variable stays stored.
     */
    public void addXbrlFactVariable(XbrlFactVariable xbrlFactVariable) {
        for (Map.Entry<String, SummaryControlDTO> entrySummaryControlDTO : mapSummaryControlDTO.entrySet()) {
            if (entrySummaryControlDTO.getValue().getXbrlFactVariableMap().containsKey(xbrlFactVariable.getName())) {
                entrySummaryControlDTO.getValue().getXbrlFactVariableMap().put(xbrlFactVariable.getName(), xbrlFactVariable);

                try {
                    setAxisConceptNameToDTO(entrySummaryControlDTO.getValue());
                } catch (SummaryControlException e) {
                    log.error("Summary Control parser error: ", e);
                }
            }
        }
    }

    /**
     * The first non-null variable's concept expression becomes the axis concept name, and each
     * later non-null one must match it ignoring case or the exception is thrown. Null placeholders
     * for variables not yet supplied are skipped.
     */
    private void setAxisConceptNameToDTO(SummaryControlDTO summaryControlDTO) throws SummaryControlException {

        for (Map.Entry<String, XbrlFactVariable> entry:summaryControlDTO.getXbrlFactVariableMap().entrySet()
        ) {
            if (entry.getValue() == null) {
                continue;
            }
            if (StringUtils.isEmpty(summaryControlDTO.getAxisConceptName())) {
                summaryControlDTO.setAxisConceptName(entry.getValue().getConceptExpression());
            } else if (!StringUtils.equalsIgnoreCase(summaryControlDTO.getAxisConceptName(),entry.getValue().getConceptExpression())) {
                throw new SummaryControlException("несоответствие полей ConceptName в формуле для строк и итоговой строки: "
                + summaryControlDTO.getAxisConceptName() + " : " + entry.getValue().getConceptName() );
            }
        }
    }

    /**
     * Returns at most one entry for the given role, or an empty map when the pattern or variable
     * is not found. An existing DTO for the role is reused, so its expression list and variable
     * map accumulate across calls.
     */
    private Map<String, SummaryControlDTO> checkRegexVariable(String expression, String patternExp, SummaryFractionElement summaryTypeSumElement) {
        try {

            Map<String, SummaryControlDTO> entry = new HashMap<>();
            Pattern pattern = Pattern.compile(patternExp, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(expression);
            if (matcher.find()) {
                String variable = getV(matcher.group());
                if (!variable.isEmpty()) {
                    SummaryControlDTO summaryControlDTO = mapSummaryControlDTO.containsKey(summaryTypeSumElement.toString()) ? mapSummaryControlDTO.get(summaryTypeSumElement.toString()) : new SummaryControlDTO();
                    summaryControlDTO.setTypeSumElement(summaryTypeSumElement.toString());
                    summaryControlDTO.getExpression().add(expression);
                    // The null value marks the variable as expected but not yet supplied.
                    summaryControlDTO.getXbrlFactVariableMap().put(variable, null);
                    entry.put(summaryTypeSumElement.toString(), summaryControlDTO);
                }
            }
            return entry;
        } catch (IllegalStateException e) {
            log.error("Summary Control parser for : <<" + expression + ">> error: ", e);
            return null;
        }
    }

    /**
     * Takes the first "$v" plus digits and drops the "$", so "number($v12) div" gives "v12".
     * Because matching ignores case, "$V3" gives "V3".
     */
    private String getV(String text) {

        Pattern patternV = Pattern.compile("\\$v\\d+", Pattern.CASE_INSENSITIVE);
        Matcher matcher = patternV.matcher(text);
        if (matcher.find()) {

            return matcher.group().replace("$","");
        }
        return "";
    }

}
