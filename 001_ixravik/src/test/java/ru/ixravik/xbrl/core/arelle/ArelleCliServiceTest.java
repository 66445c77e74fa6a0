/*
 * Builds ArelleCliService and ArelleExecutor by hand, without a Spring context, pointing the
 * executable at the stubs/arelle/arelle script and temporary storage at a JUnit temp folder.
 * Collaborators that the runs do not need are mocks set by reflection; findLastPackage returns a
 * package whose report has id 1. The first test runs saveOutputFiles and parses the resulting
 * files with XbrlParsedDataServiceImpl to check roles, table rows, columns, default dimensions and
 * enumerations. The other two call checkXbrlFile on modified copies of the test report. An unknown
 * fact is recorded in the ValidationLogInfo without an event log, whereas a malformed file
 * produces exactly one event log.
 */
package ru.ixravik.xbrl.core.arelle;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

import ru.ixravik.delta.pped.config.ArelleProperties;
import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.xbrl.core.arelle.executor.ArelleExecutor;
import ru.ixravik.xbrl.core.model.XbrlPresentation;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.log.EventLog;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.core.model.tableLinkBase.HeaderCell;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBase;
import ru.ixravik.xbrl.core.model.validation.ValidationAspectInfo;
import ru.ixravik.xbrl.core.model.validation.ValidationLogInfo;
import ru.ixravik.xbrl.core.service.ConceptService;
import ru.ixravik.xbrl.core.service.XbrlPackageService;
import ru.ixravik.xbrl.core.service.XbrlParsedDataServiceImpl;
import ru.ixravik.xbrl.core.service.XbrlPeriodService;
import ru.ixravik.xbrl.core.service.label_linkbase.LabelLinkbaseService;
import ru.ixravik.xbrl.core.service.log.EventLogService;

/**
 * The real ArelleCliService and ArelleExecutor run the Arelle stand-in (stubs/arelle) on the shared
 * test taxonomy and report; the service's own parsers read what it writes.
 */
class ArelleCliServiceTest {

    /**
     * The two presentation roles of the test taxonomy; presentation parsing must yield exactly
     * these.
     */
    private static final String GENERAL_INFO = "http://www.ixravik.ru/xbrl/test/role/GeneralInfo";
    private static final String BALANCE = "http://www.ixravik.ru/xbrl/test/role/Balance";

    /**
     * A fresh folder for each test serves both as temporary storage and as the place for modified
     * report copies.
     */
    @TempDir
    Path temp;

    /**
     * Kept as a field so that each test can verify whether an event log was written.
     */
    private final EventLogService eventLogService = mock(EventLogService.class);
    private ArelleCliService arelleCliService;
    private String[] taxonomy;
    private Path report;

    @BeforeEach
    void setUp() throws Exception {
        ArelleProperties arelleProperties = new ArelleProperties();
        // tests run in 001_ixravik
        arelleProperties.setExePath(Paths.get("..", "stubs", "arelle", "arelle").toAbsolutePath().normalize().toString());
        arelleProperties.setLogs(new ArelleProperties.Logs());
        PpedProperties ppedProperties = new PpedProperties();
        ppedProperties.setStorage(new PpedProperties.Storage());
        ppedProperties.getStorage().setTempStorage(temp.toString());
        // The real executor is used, so each check actually runs the script at exePath.
        ArelleExecutor arelleExecutor = new ArelleExecutor();
        arelleExecutor.setArelleProperties(arelleProperties);

        XbrlReport xbrlReport = new XbrlReport();
        xbrlReport.setId(1L);
        XbrlPackage xbrlPackage = new XbrlPackage();
        xbrlPackage.setXbrlReport(xbrlReport);
        XbrlPackageService xbrlPackageService = mock(XbrlPackageService.class);
        // The service asks for the last package, and this one carries a report with id 1.
        when(xbrlPackageService.findLastPackage()).thenReturn(xbrlPackage);

        arelleCliService = new ArelleCliService();
        arelleCliService.setArelleProperties(arelleProperties);
        arelleCliService.setPpedProperties(ppedProperties);
        // These collaborators are set by reflection, while the properties above are set through
        // setters.
        ReflectionTestUtils.setField(arelleCliService, "arelleExecutor", arelleExecutor);
        ReflectionTestUtils.setField(arelleCliService, "xbrlPackageService", xbrlPackageService);
        ReflectionTestUtils.setField(arelleCliService, "xbrlPeriodService", mock(XbrlPeriodService.class));
        ReflectionTestUtils.setField(arelleCliService, "eventLogService", eventLogService);
        ReflectionTestUtils.setField(arelleCliService, "labelLinkbaseService", mock(LabelLinkbaseService.class));

        // The taxonomy argument is an array holding one path, the test taxonomy zip on the
        // classpath.
        taxonomy = new String[]{Paths.get(getClass().getResource("/xbrl/test-taxonomy.zip").toURI()).toString()};
        report = Paths.get(getClass().getResource("/xbrl/test-report.xml").toURI());
    }

    @Test
    void outputFilesGiveTheRolesRowsAndColumnsOfTheTaxonomy() throws Exception {
        // Each requested option becomes a key in the returned map, and each value is the path of
        // the file or folder written for it; exportDir is a folder with one XML per role.
        Map<String, String> files = arelleCliService.saveOutputFiles(report.toString(), taxonomy,
                new String[]{"pre", "dim", "formulae", "exportDir", "parametersFile", "refFile", "labelRolesFile", "namespacesFile"});
        XbrlParsedDataServiceImpl parsedDataService = new XbrlParsedDataServiceImpl();
        ReflectionTestUtils.setField(parsedDataService, "conceptService", mock(ConceptService.class));

        XbrlPresentation presentation = parsedDataService.getXbrlPresentationInfo(files.get("pre"));
        assertThat(presentation.getRoleMap()).containsOnlyKeys(GENERAL_INFO, BALANCE);

        TableLinkBase balance = parsedDataService.getTableLinkBaseByRole(Paths.get(files.get("exportDir"), "Balance.xml").toString());
        assertThat(balance.getLinkrole()).isEqualTo(BALANCE);
        // Rows follow presentation order: the abstract first, then the two amounts.
        assertThat(balance.getHeaderY().getGroupList().get(0).getHeaderCellList()).extracting(HeaderCell::getConceptName)
                .containsExactly("test:BalanceAbstract", "test:CashAmount", "test:LoansAmount");
        assertThat(balance.getHeaderX().getGroupList().get(0).getHeaderCellList()).extracting(HeaderCell::getLabLabel)
                .containsExactly("Рубли", "Иностранная валюта");
        // CurrencyAxis defaults to its domain member CurrencyDomain.
        assertThat(balance.getDimensionsDefault()).containsEntry("dim-int:CurrencyAxis", "mem-int:CurrencyDomain");

        TableLinkBase generalInfo = parsedDataService.getTableLinkBaseByRole(Paths.get(files.get("exportDir"), "GeneralInfo.xml").toString());
        // GeneralInfo puts the period aspect on its column axis.
        assertThat(generalInfo.getHeaderX().getAspect()).isEqualTo("period");
        assertThat(generalInfo.getEnumerations().get("test:ReportKind")).extracting(EnumerateItem::getMember)
                .containsExactly("mem-int:AnnualMember", "mem-int:QuarterlyMember");
    }

    @Test
    void factOfConceptMissingFromTaxonomyMakesReportInvalid() throws Exception {
        Path withUnknownFact = temp.resolve("unknown-fact.xml");
        Files.writeString(withUnknownFact, Files.readString(report)
                .replace("</xbrli:xbrl>", "<test:Unknown contextRef=\"c1\">1</test:Unknown></xbrli:xbrl>"));
        ValidationLogInfo validationLogInfo = new ValidationLogInfo();

        // The unmodified report passes, so the failure below comes only from the added fact.
        assertThat(arelleCliService.checkXbrlFile(report.toString(), taxonomy, EventLog.EventLogType.IMPORT_XML, new ValidationLogInfo())).isTrue();
        // The undeclared test:Unknown is appended as the last child of the root.
        assertThat(arelleCliService.checkXbrlFile(withUnknownFact.toString(), taxonomy, EventLog.EventLogType.IMPORT_XML, validationLogInfo)).isFalse();
        // the fact is the 11th child of the root: it is skipped by its position when the report is imported
        assertThat(validationLogInfo.getErrorValueMap().get("test:Unknown")).extracting(ValidationAspectInfo::getXmlIndex).containsExactly(11);
        // An unknown fact is reported only through validationLogInfo; no event log is written for
        // it, unlike a syntax error.
        verifyNoInteractions(eventLogService);
    }

    @Test
    void fileThatIsNotWellFormedIsLoggedWithItsPlace() throws Exception {
        Path broken = temp.resolve("broken.xml");
        // Removing the first closing context tag makes the XML not well-formed.
        Files.writeString(broken, Files.readString(report).replaceFirst("</xbrli:context>", ""));

        assertThat(arelleCliService.checkXbrlFile(broken.toString(), taxonomy, EventLog.EventLogType.IMPORT_XML, new ValidationLogInfo())).isFalse();
        ArgumentCaptor<EventLog> eventLog = ArgumentCaptor.forClass(EventLog.class);
        // verify with no count expects exactly one createInNewTransaction call.
        verify(eventLogService).createInNewTransaction(eventLog.capture());
        // The message names the file in quotes and then gives the line number, so only its start
        // is compared.
        assertThat(eventLog.getValue().getMessage()).startsWith("Ошибка синтаксиса в файле \"" + broken + "\". Строка: ");
    }
}
