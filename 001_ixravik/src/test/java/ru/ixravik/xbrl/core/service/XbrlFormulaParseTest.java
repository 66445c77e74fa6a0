/*
 * Writes a fixed formulae XML to a temp file, parses it with XbrlParsedDataServiceImpl, and checks
 * the XbrlFormula list and the controls built from it. Both tests enter through parse(), and each
 * gets a fresh TempDir. The second test passes the parsed formulas to DefaultValuesServiceImpl and
 * VisibilityControlsServiceImpl. Both services are built with null dependencies, so the test
 * exercises only their mapping from formula to control.
 */
package ru.ixravik.xbrl.core.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.ixravik.xbrl.core.model.XbrlFormula;
import ru.ixravik.xbrl.core.model.arelle.variables.XbrlVariable;
import ru.ixravik.xbrl.core.model.frontControls.AlgorithmControl;
import ru.ixravik.xbrl.core.model.frontControls.DefaultValuesControl.DefaultValuesServiceImpl;

/**
 * Arelle formulae output -> XbrlFormula -> controls built from it.
 */
class XbrlFormulaParseTest {

    /**
     * DVC_1 holds fact variables v1 (fallback "0", concept c:A) and v2 (concept c:B), a general
     * variable g, a message and a precondition. AC_2 holds one fact variable x on c:X. The
     * tableSet element has no children.
     */
    private static final String FORMULAE = "<formulae>"
            + "<formulaObject type='valueAssertion' id='DVC_1' severity='ERROR' roleId='r1' roleLabel='Раздел 1'>"
            + "<expression>$v1 eq $v2</expression>"
            + "<formulaObject type='factVariable' name='v1'><expression>fallbackValue = string(\"0\")</expression>"
            + "<formulaObject type='conceptName' name='c:A'><expression>c:A</expression></formulaObject></formulaObject>"
            + "<formulaObject type='generalVariable' name='g'><expression>$v1</expression></formulaObject>"
            + "<formulaObject type='factVariable' name='v2'><expression>c:B</expression>"
            + "<formulaObject type='conceptName'><expression>c:B</expression></formulaObject></formulaObject>"
            + "<formulaObject type='message'><expression>Заполните c:A</expression></formulaObject>"
            + "<formulaObject type='precondition'><expression>false</expression></formulaObject>"
            + "</formulaObject>"
            + "<formulaObject type='existenceAssertion' id='AC_2' roleId='r2' roleLabel='Раздел 2'>"
            + "<formulaObject type='factVariable' name='x'>"
            + "<formulaObject type='conceptName'><expression>c:X</expression></formulaObject></formulaObject>"
            + "</formulaObject>"
            + "<formulaObject type='tableSet' id='skip'/>"
            + "</formulae>";

    @TempDir
    Path dir;

    @Test
    void readsAssertionsWithTheirVariablesInDocumentOrder() throws Exception {
        List<XbrlFormula> formulas = parse();

        // The exact-order check proves that the two assertions become formulas in document order
        // and the tableSet element yields none.
        assertThat(formulas).extracting(XbrlFormula::getName).containsExactly("DVC_1", "AC_2");
        XbrlFormula dvc = formulas.get(0);
        assertThat(dvc.getRoleLabel()).isEqualTo("Раздел 1");
        // The label comes from the message child's expression text.
        assertThat(dvc.getLabel()).isEqualTo("Заполните c:A");
        assertThat(dvc.getExpression()).isEqualTo("$v1 eq $v2");
        assertThat(dvc.isPrecondition()).isFalse();
        assertThat(formulas.get(1).isPrecondition()).isTrue();
        // Variables keep document order across types (v1, g, v2), and the fact and general lists
        // are filtered views of that sequence.
        assertThat(dvc.getVariables()).extracting(XbrlVariable::getName).containsExactly("v1", "g", "v2");
        // conceptExpression is read by property name, and its values come from the conceptName
        // children nested in v1 and v2.
        assertThat(dvc.getFactVariables()).extracting("conceptExpression").containsExactly("c:A", "c:B");
        assertThat(dvc.getGeneralVariables()).extracting(XbrlVariable::getExpression).containsExactly("$v1");
    }

    @Test
    void buildsControlsFromFormulasByNamePrefix() throws Exception {
        List<XbrlFormula> formulas = parse();

        DefaultValuesServiceImpl defaultValues = new DefaultValuesServiceImpl(null);
        defaultValues.addAllDefaultValuesControl(formulas);
        // Only DVC_1 yields a default-values control, so AC_2 is not taken here.
        assertThat(defaultValues.getDefaultValuesControlList()).hasSize(1);
        assertThat(defaultValues.getFallBackValueToConceptName("c:A")).isEqualTo("0");
        // v2 declares no fallbackValue, so its concept c:B maps to an empty string rather than
        // null.
        assertThat(defaultValues.getFallBackValueToConceptName("c:B")).isEmpty();

        // The subject c:X comes from the concept of AC_2's fact variable x, and the role system id
        // comes from its roleId attribute.
        AlgorithmControl algorithm = new VisibilityControlsServiceImpl(null, null, null).algorithmControlFromFormula(formulas.get(1));
        assertThat(algorithm.getSubject()).isEqualTo("c:X");
        assertThat(algorithm.getRoleSystemId()).isEqualTo("r2");
    }

    private List<XbrlFormula> parse() throws Exception {
        // Files.writeString writes UTF-8, so the Cyrillic role labels and message survive the
        // round trip through the file.
        Path file = Files.writeString(dir.resolve("formulae.xml"), FORMULAE);
        return new XbrlParsedDataServiceImpl().getXbrlReportFormulaObjectList(file.toString());
    }
}
