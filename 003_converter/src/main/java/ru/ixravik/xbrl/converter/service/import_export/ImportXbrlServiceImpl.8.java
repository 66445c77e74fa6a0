package ru.ixravik.xbrl.converter.service.import_export;

import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.metrics.CounterService;
import org.springframework.boot.actuate.metrics.GaugeService;
import org.springframework.stereotype.Service;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.TypedMemberDomainValueIsEmptyException;
import ru.ixravik.xbrl.converter.exception.XbrlContextEmptyIdentifierException;
import ru.ixravik.xbrl.converter.exception.XbrlContextEmptyPeriodException;
import ru.ixravik.xbrl.converter.exception.XbrlContextEmptySchemeException;
import ru.ixravik.xbrl.converter.model.XbrlPeriod;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.event.NotificationEvent;
import ru.ixravik.xbrl.converter.model.log.EventLog;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterOpenAxis;
import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterOpenAxisValue;
import ru.ixravik.xbrl.converter.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContextId;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.converter.repository.XbrlContextRepository;
import ru.ixravik.xbrl.converter.service.ConceptInMemoryService;
import ru.ixravik.xbrl.converter.service.XbrlPeriodService;
import ru.ixravik.xbrl.converter.service.XbrlReportServiceImpl;
import ru.ixravik.xbrl.converter.service.event.NotificationEventService;
import ru.ixravik.xbrl.converter.service.event.NotificationEventServiceImpl;
import ru.ixravik.xbrl.converter.service.internal.XbrlFilterOpenAxisMemberService;
import ru.ixravik.xbrl.converter.service.internal.XbrlFilterOpenAxisService;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlContextCrudService;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlUnitCrudService;
import ru.ixravik.xbrl.converter.service.log.EventLogService;
import ru.ixravik.xbrl.converter.xbrl.import_export.scenario.XbrlContextScenarioParser;

@Service
public class ImportXbrlServiceImpl implements ImportXbrlService {

    /**
     * ISO 4217 codes known to the JDK, minus EXCLUDED_CURRENCIES. saveUnit checks upper-cased
     * iso4217 measure codes against this set.
     */
    private static Set<String> AVAILABLE_CURRENCIES = Currency.getAvailableCurrencies().stream()
            .map(currency -> currency.getCurrencyCode())
            .filter(code -> !ImportXbrlServiceImpl.EXCLUDED_CURRENCIES.contains(code))
            .collect(Collectors.toSet());

    @Autowired
    private XbrlContextCrudService xbrlContextCrudService;

    @Autowired
    private XbrlUnitCrudService xbrlUnitCrudService;

    @Autowired
    private CounterService counterService;

    @Autowired
    private GaugeService gaugeService;

    @Autowired
    private XbrlPeriodService xbrlPeriodService;

    @Autowired
    private XbrlContextRepository xbrlContextRepository;

    @Autowired
    private XbrlReportServiceImpl xbrlReportServiceImpl;

    @Autowired
    private EditXbrlService editXbrlService;

    @Autowired
    private NotificationEventService notificationEventService;

    @Autowired
    private XbrlFilterOpenAxisService xbrlFilterOpenAxisService;

    @Autowired
    private XbrlFilterOpenAxisMemberService xbrlFilterOpenAxisMemberService;

    @Autowired
    private EventLogService eventLogService;

    @Autowired
    private ConceptInMemoryService conceptInMemoryService;

    /**
     * Validates the context, collects dimensions from both scenario and segment, and stores it
     * unless an equal context was already seen. existingContexts maps a period-and-dimensions hash
     * to a stored context id and is always written to, so it must be non-null. When
     * contextIdSubstitutionMap is null, neither deduplication nor id remapping happens.
     */
    private void saveContext(XbrlContext xbrlContext, XbrlPackage xbrlPackage, List<XbrlPeriod> allPeriods, Map<String, String> contextIdSubstitutionMap, Map<String, String> existingContexts) throws TypedMemberDomainValueIsEmptyException, XbrlContextEmptyIdentifierException, XbrlContextEmptySchemeException, XbrlContextEmptyPeriodException {
        counterService.increment("saveContext");
        Date start = new Date();

        if(StringUtils.isBlank(xbrlContext.getIdentifier())){
            throw new XbrlContextEmptyIdentifierException();
        }

        if(StringUtils.isBlank(xbrlContext.getScheme())){
            throw new XbrlContextEmptySchemeException();
        }

        // At least one of instant, start or end date must be present.
        if(xbrlContext.getInstantDate() == null && xbrlContext.getStartDate() == null && xbrlContext.getEndDate() == null){
            throw new XbrlContextEmptyPeriodException();
        }

        String scenario = xbrlContext.getScenario();
        // The parser's result is discarded, so dimensions reach the context only through this
        // callback. Null dimensions are skipped.
        new XbrlContextScenarioParser(scenario, dim -> {
            if (dim != null) {
                xbrlContext.getXbrlContextDimensions().add(dim);
            }
        });

        String segment = xbrlContext.getSegment();
        if(StringUtils.isNotBlank(segment)){
            // A plain int cannot be changed inside the lambda, hence the AtomicInteger.
            AtomicInteger segmentDimCount = new AtomicInteger(0);
            new XbrlContextScenarioParser(segment, dim -> {
                if (dim != null) {
                    xbrlContext.getXbrlContextDimensions().add(dim);
                    segmentDimCount.incrementAndGet();
                }
            });

            // The segment text is kept only when it yielded at least one dimension.
            if(segmentDimCount.get() == 0){
                xbrlContext.setSegment(null);
            }
        }

        // Runs after both scenario and segment dimensions have been added, so it covers both
        // sources.
        if(xbrlContext.hasEmptyDomainMember()){
            throw new TypedMemberDomainValueIsEmptyException();
        }

        // Must run before the hash is built, so the hash reflects the rebuilt dimensions.
        xbrlContext.rebuildDimensions(conceptInMemoryService.getExplicitAspectNodeSet());

        String periodAndDimensionsHash = xbrlContext.buildPeriodAndDimensionsHash();

        if (contextIdSubstitutionMap != null) {
            boolean contextExists = existingContexts.containsKey(periodAndDimensionsHash);
            // Same period and dimensions as a context already stored in this run: the incoming id
            // is mapped to that context and nothing is stored. The duration gauge is skipped on
            // this path.
            if (contextExists) {
                contextIdSubstitutionMap.put(xbrlContext.getXbrlContextId().getContextId(),
                        existingContexts.get(periodAndDimensionsHash));
                return;
            } else {
                try {
                    // Looked up within this package's report. NotFoundException means the id is
                    // new and is kept unchanged.
                    XbrlContext xbrlContextExisting = xbrlContextCrudService.find(new XbrlContextId(
                            xbrlContext.getXbrlContextId().getContextId(), xbrlPackage.getXbrlReport().getId()));

                    //если контекст с таким id уже есть среди отчетов, но у него другой формат (другой период
                    //или другой формат списка измерений, то необходимо замапить старый contextid на новый

                    if(!xbrlContextExisting.getPeriodDates().equals(xbrlContext.getPeriodDates())
                            || !xbrlContextExisting.getDimensionsHash().equals(xbrlContext.getDimensionsHash())){
                        String newContextId = editXbrlService.generateContextId();
                        contextIdSubstitutionMap.put(xbrlContext.getXbrlContextId().getContextId(), newContextId);
                        xbrlContext.getXbrlContextId().setContextId(newContextId);
                    }
                } catch (NotFoundException e) {
                    //если контекст новый, то просто продолжаем обработку с ним
                }
            }
        }

        xbrlContext.buildAspectData();
        // The report id is set only after the lookup above, which builds its own key.
        xbrlContext.getXbrlContextId().setXbrlReportId(xbrlPackage.getXbrlReport().getId());

        //hardcode :(
        xbrlContext.setIdentifier(xbrlPackage.getOgrn());
        xbrlContext.setScheme("http://www.ixravik.ru");

        xbrlContextCrudService.create(xbrlContext);
        // Stores the final id, which may be a generated one, so later duplicates map to the
        // context that was actually stored.
        existingContexts.put(periodAndDimensionsHash,  xbrlContext.getXbrlContextIdContextId());

        // Runs after create.
        saveContextPeriod(xbrlContext, xbrlPackage, allPeriods);

        Long duration = new Date().getTime() - start.getTime();
        gaugeService.submit("saveContextDuration", duration);
    }


    /**
     * Заполняет измерения всех контекстов с учетом открытых осей и их значений
     */
    @Override
    public void fillAxisMembers() {
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.IMPORT, new NotificationEvent("Подготовка открытых осей "));

        // All contexts are loaded into memory. Axes and members are fetched once and shared across
        // the loop.
        List<XbrlContext> collect = xbrlContextRepository.streamAll().collect(Collectors.toList());
        List<FilterOpenAxis> allAxises = xbrlFilterOpenAxisService.findAll();
        List<FilterOpenAxisValue> allMembers = xbrlFilterOpenAxisMemberService.findAll();

        for (XbrlContext xbrlContext : collect) {

            // Dimensions are added to whatever the context's collection already holds.
            new XbrlContextScenarioParser(xbrlContext.getScenario(), dim -> {
                if (dim != null) {
                    xbrlContext.getXbrlContextDimensions().add(dim);
                }
            });

            xbrlReportServiceImpl.addTypedDimensions(xbrlContext, allAxises, allMembers);
        }
    }

    /**
     * Only non-instant periods produce an XbrlPeriod. A newly saved period is appended to
     * allPeriods so later contexts in the same run reuse it, so the caller's list must be mutable.
     */
    private void saveContextPeriod(XbrlContext xbrlContext, XbrlPackage xbrlPackage, List<XbrlPeriod> allPeriods) {
        PeriodDates periodDates = xbrlContext.getPeriodDates();

        if (periodDates.getPeriodType() != PeriodType.INSTANT) {
            //пытаемся найти существующий период
            XbrlPeriod existingPeriod = findPeriod(periodDates, allPeriods);

            if (existingPeriod == null) {
                XbrlPeriod newPeriod = new XbrlPeriod(xbrlPackage, periodDates);
                XbrlPeriod savedPeriod = xbrlPeriodService.save(newPeriod);
                allPeriods.add(savedPeriod);
            }
        }
    }

    /**
     * The first match wins. Times of day are ignored: two timestamps on the same calendar day at
     * different hours count as equal.
     */
    private XbrlPeriod findPeriod(PeriodDates periodDates, List<XbrlPeriod> allPeriods) {
        for (XbrlPeriod period : allPeriods) {
            //для мгновенного даты совпадают по start, у period доп проверка на то, что period.end == null
            if (period.getEnd() == null && isSameDaySafe(period.getStart(), periodDates.getInstantDate())
            ) {
                return period;
            }
            if (period.getStart() != null && period.getEnd() != null &&
                    isSameDaySafe(period.getStart(), periodDates.getStartDate()) &&
                    isSameDaySafe(period.getEnd(), periodDates.getEndDate())) {
                return period;
            }
        }
        return null;
    }

    private boolean isSameDaySafe(Date date1, Date date2) {
        // DateUtils.isSameDay throws on null, so a missing date simply never matches.
        if (date1 == null || date2 == null) {
            return false;
        }
        return DateUtils.isSameDay(date1, date2);
    }

    /**
     * Returns true when the unit was rejected, with the reason logged in a separate transaction.
     * Otherwise it returns false, because hasErrors is never set.
     */
    private boolean saveUnit(XbrlUnit xbrlUnit, XbrlReport xbrlReport, Map<String, String> usedUnits, EventLog.EventLogType eventLogType) {
        boolean hasErrors = false;
        counterService.increment("saveUnit");
        Date start = new Date();

        // Captured before the id is replaced by the measure code below.
        String oldUnitId = xbrlUnit.getXbrlUnitId().getUnitId();

        // единицы с префиксом iso4217 проверяются по списку доступных валют, с префиксом xbrli - на PURE и SHARE
        String measure = xbrlUnit.getMeasure();
        if (measure == null) {
            eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки единицы измерения id = %s. Отсутсвует обязательный элемент measure. ",
                    xbrlUnit.getXbrlUnitId().getUnitId()), eventLogType, xbrlReport);
            return true;
        }

        // Exactly one colon is required. "a:b:c" gives three parts, and "iso4217:" gives one part
        // because split drops trailing empty strings; both are rejected.
        String[] measureParts = xbrlUnit.getMeasure().split(":");
        if (measureParts.length != 2) {
            eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки единицы измерения id = %s. Неверное значение measure: %s",
                    xbrlUnit.getXbrlUnitId().getUnitId(), xbrlUnit.getMeasure()), eventLogType, xbrlReport);
            return true;
        }

        // Upper-cased to match the currency set and to serve as the unit id. For example,
        // "iso4217:usd" becomes "USD".
        String measureCode = measureParts[1].toUpperCase();

        if (StringUtils.startsWithIgnoreCase(xbrlUnit.getMeasure(), "iso4217:")) {

            // PURE and SHARE are accepted only with the xbrli prefix.
            if (measureCode.equalsIgnoreCase("PURE")) {
                eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки единицы измерения id = %s. Для PURE должен быть префикс xbrli.",
                        xbrlUnit.getXbrlUnitId().getUnitId()), eventLogType, xbrlReport);
                return true;
            }

            if (measureCode.equalsIgnoreCase("SHARE")) {
                eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки единицы измерения id = %s. Для SHARE должен быть префикс xbrli.",
                        xbrlUnit.getXbrlUnitId().getUnitId()), eventLogType, xbrlReport);
                return true;
            }

            if (!AVAILABLE_CURRENCIES.contains(measureCode)) {
                eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки единицы измерения id = %s. Неверное значение measure: %s",
                        xbrlUnit.getXbrlUnitId().getUnitId(), xbrlUnit.getMeasure()), eventLogType, xbrlReport);
                return true;
            }
        } else if (StringUtils.startsWithIgnoreCase(xbrlUnit.getMeasure(), "xbrli:")) {

            if (!measureCode.equalsIgnoreCase("PURE") && !measureCode.equalsIgnoreCase("SHARE")) {
                eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки единицы измерения id = %s. Неверное значение measure: %s ",
                        xbrlUnit.getXbrlUnitId().getUnitId(), xbrlUnit.getMeasure()), eventLogType, xbrlReport);
                return true;
            }
        }

        // The unit id becomes the measure code. putIfAbsent keeps the first mapping recorded for
        // an old id.
        xbrlUnit.getXbrlUnitId().setUnitId(measureCode);

        String newUnitId = xbrlUnit.getXbrlUnitId().getUnitId();
        // нужно обновить идентификатор новой единицы измерения в общей коллекции мапировнных единиц
        usedUnits.putIfAbsent(oldUnitId, newUnitId);

        // проверям наличие единицы измерения
        XbrlUnit existingUnit = xbrlUnitCrudService.findByMeasure(xbrlUnit.getMeasure());
        // An existing unit with this measure is reused. The report id is not set, nothing is
        // created, and no duration is submitted.
        if (existingUnit != null) {
            // если найдена единица измерения которую мы хотим создать - то просто возвращаемся
            return hasErrors;
        }

        xbrlUnit.getXbrlUnitId().setXbrlReportId(xbrlReport.getId());
        xbrlUnitCrudService.create(xbrlUnit);

        Long duration = new Date().getTime() - start.getTime();
        gaugeService.submit("saveUnitDuration", duration);
        return hasErrors;
    }

}
