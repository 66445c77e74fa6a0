/*
 * Runs XBRL validation of a stored report through ArelleService and turns each returned event into
 * stored records and queued items for a client to fetch. validateFormulas marks a run as active
 * and calls the three-argument validate. That method resolves the taxonomy package, may write
 * selected formula ids to a temp file, and runs Arelle. It then enriches each event with
 * fillAspectData and stores and queues it with sendValidationEvent. validateFormulas then polls
 * once a second until resetValidationRun clears the flag and getValidationEvent has drained the
 * queue, and only then broadcasts the end message. The cancel flag of XbrlReportService is checked
 * between steps, and each positive check calls cancelValidateProcess, which resets the flags and
 * throws ActionCancelledException.
 */
package ru.ixravik.xbrl.core.service;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import ru.ixravik.xbrl.core.arelle.ArelleOutputParser;
import ru.ixravik.xbrl.core.arelle.ArelleService;
import ru.ixravik.xbrl.core.exception.ActionCancelledException;
import ru.ixravik.xbrl.core.exception.CancelledException;
import ru.ixravik.xbrl.core.exception.CommandExecutionException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.core.model.ValidationFormula;
import ru.ixravik.xbrl.core.model.ValidationRole;
import ru.ixravik.xbrl.core.model.XbrlFormula;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.XbrlReportValidationEvent;
import ru.ixravik.xbrl.core.model.event.NotificationEvent;
import ru.ixravik.xbrl.core.model.pkg.ContextPeriod;
import ru.ixravik.xbrl.core.model.validation.Dimension;
import ru.ixravik.xbrl.core.model.validation.ValidationEvent;
import ru.ixravik.xbrl.core.model.validation.ValidationItemRefContext;
import ru.ixravik.xbrl.core.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.core.model_main.Taxonomy;
import ru.ixravik.xbrl.core.service.event.NotificationEventService;
import ru.ixravik.xbrl.core.service.event.NotificationEventServiceImpl;
import ru.ixravik.xbrl.core.service.import_export.ExportXbrlService;
import ru.ixravik.xbrl.core.service.import_export.PeriodDates;
import ru.ixravik.xbrl.core.service.internal.XbrlReportValidationEventCrudService;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionData;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionRole;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionService;
import ru.ixravik.xbrl.core.utils.TextUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;

/**
 * The event queue and the run flag are instance state of one Spring bean, so every caller of the
 * validation methods and of getValidationEvent works on the same queue and flag.
 */
@Service
public class XbrlValidateServiceImpl implements XbrlValidateService {

    private static final Logger log = LoggerFactory.getLogger(XbrlValidateServiceImpl.class);

    @Autowired
    private ArelleService arelleService;

    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    @Autowired
    private XbrlReportService xbrlReportService;

    @Autowired
    private TaxonomyService taxonomyService;

    @Autowired
    private XbrlReportValidationEventCrudService xbrlReportValidationEventCrudService;

    @Autowired
    private ExportXbrlService exportXbrlService;

    @Autowired
    private NotificationEventService notificationEventService;

    @Autowired
    private XbrlRoleService xbrlRoleService;

    @Autowired
    private ConceptInMemoryService conceptInMemoryService;

    @Autowired
    private PresentationDefinitionService presentationDefinitionService;

    @Autowired
    private DimensionsDefaultService dimensionsDefaultService;

    private List<String> formulaRunIDsList = new ArrayList<>();

    /**
     * Hands events from sendValidationEvent to getValidationEvent and holds at most 10000 of them.
     * add throws IllegalStateException on a full queue, and sendValidationEvent does not catch it,
     * so more than 10000 undrained events would end the run with that exception.
     */
    private Queue<XbrlReportValidationEvent> eventsQueue = new ArrayBlockingQueue<>(10000);

    /**
     * Set by validateFormulas and cleared by resetValidationRun. It is volatile so the polling
     * loop sees the cleared value when another thread writes it.
     */
    private volatile boolean isValidationRun = false;

    /**
     * Метод запуска валидации
     *
     * @param xbrlReportId идентификатор отчёта типа XbrlReport
     * @return список событий ValidationEvent, связанный с данным идентификатором отчёта
     * @throws NotFoundException          если отчёт не найден в базе
     * @throws CommandExecutionException  если при запуске процесса валидации возникли проблемы
     * @throws TaxonomyNotFoundException  если не найден необходимый пакет Таксономии
     * @throws ActionCancelledException   если процесс валидации отменён пользователем
     */
    @Override
    public List<ValidationEvent> validate(Long xbrlReportId) throws NotFoundException, CommandExecutionException, TaxonomyNotFoundException, CancelledException {
        // An empty id list means no formula file is written, so Arelle receives null in place of
        // the file path.
        return validateFormulas(xbrlReportId, new ArrayList<>());
    }

    /**
     * Метод запуска валидации
     *
     * @param xbrlReportId идентификатор отчёта типа XbrlReport
     * @param formulaRunIDsList список идентификаторов формул
     * @return список событий ValidationEvent, связанный с данным идентификатором отчёта
     * @throws NotFoundException          если отчёт не найден в базе
     * @throws CommandExecutionException  если при запуске процесса валидации возникли проблемы
     * @throws TaxonomyNotFoundException  если не найден необходимый пакет Таксономии
     * @throws ActionCancelledException   если процесс валидации отменён пользователем
     */
    @Override
    public List<ValidationEvent> validateFormulas(Long xbrlReportId, List<String> formulaRunIDsList) throws NotFoundException, CommandExecutionException, TaxonomyNotFoundException, CancelledException {
        XbrlReport xbrlReport = xbrlReportService.find(xbrlReportId);

        // The flag is set here, before the run, so a resetValidationRun call made before this
        // point is overwritten, and the wait below needs a later reset to finish.
        isValidationRun = true;

        if (xbrlReportService.isLastActionCanceled()) {
            cancelValidateProcess();
        }

        // Events are already stored and queued inside this call. The list returned here is handed
        // back unchanged once the queue drains.
        List<ValidationEvent> validated = validate(xbrlReportId, xbrlReport.getFilePath(), formulaRunIDsList);

        if (xbrlReportService.isLastActionCanceled()) {
            cancelValidateProcess();
        }

        //ждём завершения проверок
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
                // The interrupt status is restored before it is turned into a cancel, so code
                // further up still sees the thread as interrupted.
                Thread.currentThread().interrupt();
                throw new ActionCancelledException();
            }
            if (xbrlReportService.isLastActionCanceled()) {
                cancelValidateProcess();
            }
            // The wait ends only after resetValidationRun clears the flag and getValidationEvent
            // has drained every queued event. An interrupt during the sleep ends it with
            // ActionCancelledException, and a cancel leaves by the exception from cancelValidateProcess.
            if (!isValidationRun) {
                log.info("validation ends:" + "eventsQueue not empty");
                if (eventsQueue.isEmpty()) {
                    log.info("validation ends:" + "eventsQueue empty");
                    // The end broadcast happens only here, so a run left by a cancel or an
                    // interrupt never sends validation-ended.
                    sendEndValidationEventMessage();
                    return validated;
                }
            }
        }
    }

    @Override
    public void resetValidationRun() {
        // This only clears the flag. The wait in validateFormulas still goes on until the queue is
        // empty too.
        isValidationRun = false;
    }

    @Override
    public List<ValidationRole> getValidationRoles(Long xbrlReportId) throws NotFoundException {
        XbrlReport xbrlReport = xbrlReportService.find(xbrlReportId);
        // A pending cancel throws here through cancelValidateProcess, even though no validation is
        // running.
        if (xbrlReportService.isLastActionCanceled()) {
            cancelValidateProcess();
        }
        // Every formula needs a non-null role label, because Comparator.comparing and groupingBy
        // both throw NullPointerException on a null key. groupingBy builds a HashMap that does not
        // keep key order, which is why the keys are sorted again below.
        Map<String, List<XbrlFormula>> grpFormula = xbrlReport.getXbrlReportFormulaList().stream().sorted(Comparator.comparing(XbrlFormula::getRoleLabel)).collect(Collectors.groupingBy(XbrlFormula::getRoleLabel, Collectors.toList()));
        List<ValidationRole> res = new ArrayList<>();
        grpFormula.keySet().stream().sorted().forEach(r -> {
            ValidationRole vr = new ValidationRole();
            List<XbrlFormula> formulas = grpFormula.get(r);
            int countFormulas = formulas.size();
            vr.setRoleId(r);
            // Example: label "R1" with 3 formulas gives "R1 (3 …)", where TextUtils.getNoun picks
            // one of the three given noun forms from the count.
            vr.setRoleName(r + " (" + Integer.toString(countFormulas) + " " + TextUtils.getNoun(countFormulas, "правило", "правила", "правил") + ")");
            // Within a role, formulas keep their order from getXbrlReportFormulaList, because the
            // stream sort is stable and groupingBy keeps encounter order for equal labels.
            vr.setValidationFormulas(grpFormula.get(r).stream().map(p -> {
                ValidationFormula v = new ValidationFormula();
                v.setId(p.getName());
                v.setLabel(p.getLabel());
                return v;
            }).collect(Collectors.toList()));
            res.add(vr);
        });
        return res;
    }

    /**
     * Метод запуска валидации
     *
     * @param xbrlReportId идентификатор отчёта
     * @param xbrlFullPath полный путь к файлу, где хранится его копия отчётного документа
     * @param formulaRunIDsList список идентификаторов формул
     * @return список событий ValidationEvent, связанный с данным идентификатором отчёта
     * @throws NotFoundException         если отчёт не найден в базе
     * @throws CommandExecutionException если при запуске процесса валидации возникли проблемы
     * @throws TaxonomyNotFoundException если не найден необходимый пакет Таксономии
     * @throws ActionCancelledException  если процесс валидации отменён пользователем
     */
    public List<ValidationEvent> validate(Long xbrlReportId, String xbrlFullPath, List<String> formulaRunIDsList) throws NotFoundException, CommandExecutionException, TaxonomyNotFoundException {

        // Leftover events from an earlier run are dropped here so they are not delivered with this
        // one.
        eventsQueue.clear();

        XbrlReport xbrlReport = xbrlReportService.find(xbrlReportId);
        if (xbrlReportService.isLastActionCanceled()) {
            cancelValidateProcess();
        }
        // Значение версии Таксономии, указанное в пакете
        String taxonomyVersion = xbrlReport.getXbrlPackage().getTaxonomyVersion();
        Taxonomy taxonomy;
        try {
            // A missing taxonomy becomes TaxonomyNotFoundException, unless a cancel is pending;
            // the cancel then wins and surfaces as ActionCancelledException.
            taxonomy = taxonomyService.findByVersion(taxonomyVersion);
        } catch (NotFoundException e) {
            if (xbrlReportService.isLastActionCanceled()) {
                cancelValidateProcess();
            }
            throw new TaxonomyNotFoundException();
        }
        if (xbrlReportService.isLastActionCanceled()) {
            cancelValidateProcess();
        }
        // Путь к файлу, где хранится Таксономия данной версии
        String taxonomyPath = taxonomy.getFilePath();
        // Arelle receives a one-element array that holds this taxonomy's package path.
        String[] taxonomyPackages = {taxonomyPath};

        // Запускаем валидацию
        sendStartValidationEventMessage();
        // This runs before sendValidationEvent creates any event of this run, so it cannot remove
        // this run's records.
        xbrlReportValidationEventCrudService.deleteAll();
        if (xbrlReportService.isLastActionCanceled()) {
            cancelValidateProcess();
        }
        String formulaRunIDsFile = null;
        Path formulaRunIDsPath = null;
        try {
            // Selected formula ids are joined with '|': for example, [a, b] gives the file content
            // "a|b".
            if (formulaRunIDsList.size() > 0) {
                Path path = Files.createTempFile("formula", null);
                formulaRunIDsPath = path;
                try (BufferedWriter f = new BufferedWriter(new FileWriter(path.toFile()))) {
                    String formulaRunIDsListString = formulaRunIDsList.stream().collect(Collectors.joining("|"));
                    f.write(formulaRunIDsListString);
                    f.flush();
                }
                log.info("formulaIds file:" + path.toString());
                formulaRunIDsFile = path.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<ValidationEvent> validationEvents;
        try {
            // The temp file must outlive this call, so deletion waits for the finally block. That
            // block runs on success, on cancel and on any other exception.
            validationEvents = arelleService.validate(xbrlReport, xbrlFullPath, taxonomyPackages, formulaRunIDsFile);
        } catch (CancelledException e) {
            // A CancelledException from Arelle becomes ActionCancelledException here, and the
            // finally block still removes the temp file as that exception leaves.
            cancelValidateProcess();
            return null;
        } finally {
            if (formulaRunIDsPath != null) {
                try {
                    Files.deleteIfExists(formulaRunIDsPath);
                } catch (IOException e) {
                    log.error(ExceptionUtils.getStackTrace(e));
                }
            }
        }
        if (xbrlReportService.isLastActionCanceled()) {
            cancelValidateProcess();
        }

        // Events are enriched, stored and queued one at a time, so a client polling
        // getValidationEvent can get early events while later ones are still being processed. A
        // cancel between events stops the rest.
        for(ValidationEvent validationEvent : validationEvents) {
            if (xbrlReportService.isLastActionCanceled()) {
                cancelValidateProcess();
            }
            // Each event takes the package's context period as its fallback when Arelle gave it no
            // dates.
            fillAspectData(xbrlReport.getXbrlPackage().getContextPeriod(), validationEvent);
            sendValidationEvent(xbrlReport,validationEvent);
        }
        if (xbrlReportService.isLastActionCanceled()) {
            cancelValidateProcess();
        }
        return validationEvents;
    }

    @Override
    public void fillAspectData(ContextPeriod contextPeriod, ValidationEvent validationEvent) {
        // Builds the aspect list in the order concept, period, then non-default dimensions, and
        // uses that list to find presentation and table roles. Along the way it fills in missing
        // dates and recurses into nested item descriptions.
        List<AspectData> aspectDataList = new ArrayList<>();
        String conceptValue = validationEvent.getConceptQName();
        AspectData conceptAspect = new AspectData();
        conceptAspect.setAspect("concept");
        conceptAspect.setAspectValue(conceptValue);
        conceptAspect.setType(AspectType.CONCEPT);
        aspectDataList.add(conceptAspect);
        // The period type sets the fallback shape below. INSTANT gives an instant from the package
        // end date; any other value, including null, gives a start-to-end duration.
        PeriodType periodType = conceptInMemoryService.findPeriodTypeByConcept(conceptValue);
        if (validationEvent.getValidationItemRefContext() == null) {
            validationEvent.setValidationItemRefContext(new ValidationItemRefContext());
        }
        // The fallback applies only when all three dates are blank. A context with, say, only a
        // start date is left as it is.
        if (StringUtils.isBlank(validationEvent.getValidationItemRefContext().getStartDate())
                && StringUtils.isBlank(validationEvent.getValidationItemRefContext().getEndDate())
                && StringUtils.isBlank(validationEvent.getValidationItemRefContext().getInstant())) {
            PeriodDates periodDates = null;
            if (periodType == PeriodType.INSTANT) {
                periodDates = PeriodDates.buildInstant(contextPeriod.getEndDate());
                validationEvent.getValidationItemRefContext().setInstant(PeriodDates.formatDate(periodDates.getInstantDate()));
            } else {
                periodDates = PeriodDates.buildDuration(contextPeriod.getStartDate(), contextPeriod.getEndDate());
                validationEvent.getValidationItemRefContext().setStartDate(PeriodDates.formatDate(periodDates.getStartDate()));
                validationEvent.getValidationItemRefContext().setEndDate(PeriodDates.formatDate(periodDates.getEndDate()));
            }

            ValidationItemRefContext contextRef = validationEvent.getValidationItemRefContext();
            if(contextRef == null){
                return;
            }
            String instant = contextRef.getInstant();

            // Ids containing "existenceAssertion" get the filled dates on the context but not on
            // periodStart or periodStop. An instant goes to periodStart alone.
            if(!StringUtils.contains(validationEvent.getId(), "existenceAssertion")) {
                if (StringUtils.isNotBlank(instant)) {
                    validationEvent.setPeriodStart(instant);
                } else {
                    validationEvent.setPeriodStart(contextRef.getStartDate());
                    validationEvent.setPeriodStop(contextRef.getEndDate());
                }
            }
        }
        String startDate = validationEvent.getValidationItemRefContext().getStartDate();
        String endDate = validationEvent.getValidationItemRefContext().getEndDate();
        String instantDate = validationEvent.getValidationItemRefContext().getInstant();
        PeriodDates periodDates = null;
        // Example: start "S" and end "E" give the text "S - E", and a full pair wins over an
        // instant. This step needs either both dates or an instant; the fallback above ensures
        // that only when all three dates were blank.
        if (StringUtils.isNotBlank(startDate) && StringUtils.isNotBlank(endDate)) {
            String durationDate = startDate + " - " + endDate;
            periodDates = new PeriodDates(durationDate);
        }
        else if (StringUtils.isNotBlank(instantDate)) {
            periodDates = new PeriodDates(instantDate);
        }

        AspectData periodAspect = periodDates.buildAspectData();
        aspectDataList.add(periodAspect);
        List<Dimension> dimensions = validationEvent.getValidationItemRefContext().getDimensions();
        // Each parsed dimension becomes a context dimension. buildContextDimension unwraps typed
        // members that are written as XML.
        List<XbrlContextDimension> xbrlContextDimensions = dimensions.stream().map(this::buildContextDimension).collect(Collectors.toList());
        List<AspectData> dimensionAspects = xbrlContextDimensions.stream().map(XbrlContextDimension::toAspectData).collect(Collectors.toList());
        // Default dimension members are dropped from the aspects used for the role lookup. The
        // section label below still uses the unfiltered xbrlContextDimensions.
        dimensionAspects = XbrlContextDimension.removeDefaultDimensions(dimensionAspects, dimensionsDefaultService.getDimensionsDefault());
        aspectDataList.addAll(dimensionAspects);
        // Nested item descriptions are filled with the same package period, and each builds its
        // own aspect list. The recursion goes as deep as the events are nested.
        validationEvent.getItemDescriptionList().stream().forEach(validationEvent1 -> fillAspectData(contextPeriod, validationEvent1));
        String dimensionsLabel = presentationDefinitionService.buildDimensionsLabel(xbrlContextDimensions);
        validationEvent.setSection(dimensionsLabel);
        Set<String> pdRoles = xbrlRoleService.getPdRoleMap().findRoles(aspectDataList);
        Set<String> tableRoles = xbrlRoleService.getTlbRoleMap().findRoles(aspectDataList);
        validationEvent.setTableRoles(tableRoles);
        validationEvent.setPresentationDefinitionRoles(pdRoles);
        validationEvent.setAspectDataList(aspectDataList);
        if (!CollectionUtils.isEmpty(pdRoles)) {
            List<String> pdRolesTitle = new ArrayList<>();
            pdRoles.forEach(pdRoleId -> {
                PresentationDefinitionData pdData = presentationDefinitionService.getPresentationDefinitionData();
                // Presentation roles are keyed by the MD5 hex digest of the role id. Ids with no
                // entry are skipped, the titles found are joined with ", ", and preHeader is left
                // unset when there are no roles.
                PresentationDefinitionRole pdRole = pdData.getRoleMap().get(DigestUtils.md5Hex(pdRoleId));
                if (pdRole != null) {
                    pdRolesTitle.add(pdRole.getTitle());
                }
            });
            validationEvent.setPreHeader(pdRolesTitle.stream().collect(Collectors.joining(", ")));
        }
        if (!CollectionUtils.isEmpty(tableRoles)) {
            List<String> tableRolesTitle = new ArrayList<>();
            tableRoles.forEach(tableRoleId -> {
                try {
                    // Roles not found by system id are skipped silently, so the header lists only
                    // titles that could be looked up. With no table roles, tableHeader is left
                    // unset.
                    XbrlReportRole tableRole = xbrlReportService.findReportRoleBySystemId(tableRoleId);
                if (tableRole != null) {
                        tableRolesTitle.add(tableRole.getTitle());
                }
                }
                catch (NotFoundException notFoundException) {
                }
            });
            validationEvent.setTableHeader(tableRolesTitle.stream().collect(Collectors.joining(", ")));
        }
    }

   private  XbrlContextDimension buildContextDimension(Dimension parsedDimension) {
        String member = parsedDimension.getMember();
        // A member containing '<' is taken as the XML fragment of a typed dimension: for example,
        // "<a:id>42</a:id>" gives the name "a:id" and the value "42". Any parse problem falls back
        // to the raw member string, which is the same result a plain member gets.
        if (StringUtils.contains(member, "<")) {
            // The factory keeps its default non-namespace-aware setting, so an undeclared prefix
            // does not fail the parse and getTagName returns the prefixed name.
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = null;
            try {
                // запрет DOCTYPE защищает от внешних сущностей
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                dBuilder = dbFactory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                log.error("Разбор результата валидации. Ошбка чтения показателя открытой оси {}.", member);
                log.error(ExceptionUtils.getStackTrace(e));
                return new XbrlContextDimension(parsedDimension.getDimension(), parsedDimension.getMember());
            }
            if (dBuilder == null) {
                return new XbrlContextDimension(parsedDimension.getDimension(), parsedDimension.getMember());
            }
            Document doc = null;
            try {
                // The string is turned into bytes with the default charset before parsing.
                doc = dBuilder.parse(new ByteArrayInputStream(IOUtils.toByteArray(new StringReader(member))));
            } catch (SAXException | IOException e) {
                log.error("Разбор результата валидации. Ошбка чтения показателя открытой оси {}.", member);
                log.error(ExceptionUtils.getStackTrace(e));
                return new XbrlContextDimension(parsedDimension.getDimension(), parsedDimension.getMember());
            }
            if (doc == null) {
                return new XbrlContextDimension(parsedDimension.getDimension(), parsedDimension.getMember());
            }
            Element documentElement = doc.getDocumentElement();
            if (documentElement == null) {
                return new XbrlContextDimension(parsedDimension.getDimension(), parsedDimension.getMember());
            }
            // getTextContent joins all descendant text, so nested elements collapse into one
            // value.
            return new XbrlContextDimension(parsedDimension.getDimension(), documentElement.getTagName(), documentElement.getTextContent());
        }
        return new XbrlContextDimension(parsedDimension.getDimension(), parsedDimension.getMember());
    }

   /**
     * Прерывание валидации
     */
    @Override
    public void cancelValidation() {
        // This only stops the external process and does not set the cancel flag that the other
        // methods check.
        arelleService.killCurrentArelleProcess();
    }

    /**
     * Отправка события
     *
     * @param validationEvent событие валидации
     */
    @Override
    public void sendValidationEvent(XbrlReport xbrlReport, ValidationEvent validationEvent) {
        try {
            // Each event is stored before it is queued. On JsonProcessingException the event is
            // logged and not queued, nothing is rethrown, and the loop in validate moves on to the
            // next event.
            XbrlReportValidationEvent xbrlReportValidationEvent = new XbrlReportValidationEvent(validationEvent);
            xbrlReportValidationEvent.setXbrlReport(xbrlReport);
            xbrlReportValidationEventCrudService.create(xbrlReportValidationEvent);
            log.info(xbrlReportValidationEvent.getType());
            log.info("add event:" + validationEvent.getType() + " " + validationEvent.getTableHeader() + " " + validationEvent.getMessage());
            eventsQueue.add(xbrlReportValidationEvent);
        } catch (JsonProcessingException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * @return до 10 событий валидации из очереди
     */

    @Override
    public List<XbrlReportValidationEvent> getValidationEvent() {
        List<XbrlReportValidationEvent> result = new ArrayList<>();
        // Returns at most 10 events per call, in insertion order. For example, 25 queued events
        // come out as 10, 10 and 5 over three calls, and an empty queue gives an empty list.
        // Draining the queue is what lets the wait in validateFormulas finish.
        for (int i = 0; i < 10 && !eventsQueue.isEmpty(); i++) {
            result.add(eventsQueue.poll());
            log.info(">>>>>" + result.get(result.size() - 1).getType());
        }
        if (result.size() > 0) {
            log.info("getValidationEvent:" + result.size());
            log.info("getValidationEvent:>queue:" + eventsQueue.size());
        }
        return result;
    }

    /**
     * Метод отправки события начала валидации
     */
    private void sendStartValidationEventMessage() {
        simpMessagingTemplate.convertAndSend("/topic/validation-started", "");
    }

    /**
     * Метод отправки события окончания валидации
     */
    private void sendEndValidationEventMessage() {
        // Called only from validateFormulas, once the run flag is cleared and the queue is
        // drained.
        simpMessagingTemplate.convertAndSend("/topic/validation-ended", "");
    }

    /**
     * Прерывание процесса валидации
     */
    public void cancelValidateProcess() {
        log.debug("Report processing cancelled by user");
        // Both cancel flags are reset before the throw so the next action does not see a stale
        // cancel. The exception is unchecked, as no throws clause names it, so it unwinds every
        // caller, and each cancel check in this class is an exit point.
        xbrlReportService.setLastActionCanceled(false);
        ArelleOutputParser.setIsLastActionCancelled(false);
        // Clients get the CANCEL STOMP notification before the exception is thrown.
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.CANCEL, new NotificationEvent());
        throw new ActionCancelledException();
    }
}
