package ru.ixravik.xbrl.converter.service.repair_tagselectors;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.converter.model.XbrlPeriod;
import ru.ixravik.xbrl.converter.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.converter.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.converter.service.ConceptInMemoryService;
import ru.ixravik.xbrl.converter.service.XbrlPeriodService;
import ru.ixravik.xbrl.converter.service.XbrlRoleService;
import ru.ixravik.xbrl.converter.service.import_export.PeriodDates;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlContextCrudService;
import ru.ixravik.xbrl.converter.utils.AspectUtils;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.ConceptDimensionsAspectData;

/**
 * Two-step repair. fillRepairData records which facts should move to another period, and
 * repairValue then moves each matching value. The masks live in this service instance between the
 * two calls.
 */
@Service
public class RepairTagselectorsService {
    private static final Logger log = LoggerFactory.getLogger(RepairTagselectorsService.class);

    @Autowired
    private XbrlPeriodService xbrlPeriodService;

    @Autowired
    private XbrlContextCrudService xbrlContextCrudService;

    @Autowired
    private ConceptInMemoryService conceptInMemoryService;

    @Autowired
    private XbrlRoleService xbrlRoleService;

    @Data
    @AllArgsConstructor
    static public class RepairedFactMask {
        /*
         Маска фактов (контекстов) для смены периода
         */
        private String period;
        private String openHash;
        private String conceptQname;
        private String newPeriod;

        /**
         * newPeriod is left out of the key so repairValue can rebuild it from a context without
         * knowing the target. Null parts become the text "null"; e.g. period "P", hash "H",
         * concept "q" gives "P;H;q".
         */
        public String generateKey() {
            return this.period + ";" + this.openHash + ";" + this.conceptQname;
        }
    }

    /**
     * Masks of the report being processed, gathered over all its roles; clearRepairData empties them
     * before a report's tables are read. A later mask with the same key replaces the earlier one.
     */
    private Map<String, RepairedFactMask> repairedFacts = new HashMap<>();

    public void clearRepairData() {
        repairedFacts.clear();
    }

    public void fillRepairData(TableLinkBaseStructure tableLinkBaseStructure) {
        /*
            Заполняет список фактов, которые потенциально надо переместить на другой период
         */

        // утановим период предыдущего отчета
        XbrlPeriod defaultPeriod = xbrlPeriodService.getDefaultPeriod();
        // Without a default period no masks are added, so repairValue changes nothing that an
        // earlier fill did not register.
        if (defaultPeriod == null)
            return;

        // установим вспомогательные переменные
        PeriodDates defaultDuration = PeriodDates.from(defaultPeriod);
        // Instant concepts are keyed by this instant and duration concepts by the duration dates,
        // matching how facts of the default period are dated.
        PeriodDates defaultInstant = defaultPeriod.getAdditionalInstant();

        // извлечем набор измерений по explicit осям
        Set<String> explicitAspectNodeSet = new HashSet<>();
        // Explicit dimensions are gathered from all three axes. They decide which dimensions make
        // up openHash, which must equal the context's open hash for the lookup in repairValue to
        // hit.
        tableLinkBaseStructure.getZAxis().iterate((axisMemberHierarchy, parents) -> {
            explicitAspectNodeSet.addAll(xbrlRoleService.getExplicitAspectNodeDimensionSet(axisMemberHierarchy));
        });
        tableLinkBaseStructure.getYAxis().iterate((axisMemberHierarchy, parents) -> {
            explicitAspectNodeSet.addAll(xbrlRoleService.getExplicitAspectNodeDimensionSet(axisMemberHierarchy));
        });
        tableLinkBaseStructure.getXAxis().iterate((axisMemberHierarchy, parents) -> {
            explicitAspectNodeSet.addAll(xbrlRoleService.getExplicitAspectNodeDimensionSet(axisMemberHierarchy));
        });

        // пройдем по ячейкам таблицы, заполнит аспекты
        tableLinkBaseStructure.iterateAllAspects(aspectDataList -> {
            AspectCellData aspectCellData = new AspectCellData(aspectDataList);

            // выделим концепт и измерения
            ConceptDimensionsAspectData conceptAndDimensionsByStream = AspectCellData.getConceptAndDimensionsByStream(aspectDataList.stream());
            AspectData concept = conceptAndDimensionsByStream.getConcept();
            List<AspectData> dimensions = conceptAndDimensionsByStream.getDimensionList();

            // преобразуем к упрощенной структуре для измерений
            dimensions = XbrlContextDimension.removeDefaultDimensions(dimensions, tableLinkBaseStructure.getDimensionsDefault());

            List<XbrlContextDimension> xbrlDimensions = XbrlContextDimension.buildFromAspectDataList(dimensions);

            // сформируем строку для поиска по измерениям explicit
            String openHash = XbrlContextDimension.dimensionsOpenToHash(xbrlDimensions, explicitAspectNodeSet);

            // если есть концепт и tagSelector, то обработаем, иначе пропустим
            if (concept != null && StringUtils.isNotBlank(concept.getRepairTagSelector())) {
                // вычислим период для Instant и Duration
                String periodString = null;
                // For a concept of any other period type periodString stays null, and the key
                // starts with "null".
                if (concept.getConceptPeriodType() == PeriodType.DURATION) {
                    periodString = defaultDuration.formatDate();
                } else if (concept.getConceptPeriodType() == PeriodType.INSTANT) {
                    periodString = defaultInstant.formatDate();
                }

                // сформируем аспекты без учета tag, что даст нам аспекты целевого объекта
                AspectCellData aspectCellDataWithoutTags = SerializationUtils.clone(aspectCellData);
                aspectCellDataWithoutTags.getAspectDataList().forEach(aspectData -> aspectData.setTag(null));

                // нам нужно найти период, где есть факт искомой ячейки
                PeriodDates newPeriodDates = AspectUtils.getPeriodDatesForConcept(aspectCellData.getAspectDataList(), concept);
                if (newPeriodDates != null) {
                    String newDate = newPeriodDates.formatDate();

                    RepairedFactMask repairedFactMask = new RepairedFactMask(periodString, openHash, concept.getAspectValue(), newDate);

                    repairedFacts.put(repairedFactMask.generateKey(), repairedFactMask);
                }
            }
        });
    }

    /*
        Применяет исправление tag selector к отдельному xbrlValue.
        Метод создает контекст XbrlContext в БД.
     */
    public void repairValue(XbrlContext xbrlContext, XbrlValue xbrlValue, Consumer<String> eventMessage) {
        // соберем данные для поиска по измерениям explicit
        String openHash = xbrlContext.getDimensionsOpenHash();
        // These three parts must be formatted exactly as in fillRepairData, or the key never
        // matches and the value is left as is.
        String period = xbrlContext.getPeriodDates().formatDate();
        String conceptQname = xbrlValue.getXbrlValueId().getElementLabel();

        // сформируем ключ для поиска
        String key = new RepairedFactMask(period, openHash, conceptQname, null).generateKey();

        if (repairedFacts.containsKey(key)) {
            String newPeriod = repairedFacts.get(key).getNewPeriod();
            PeriodDates newPeriodDates = new PeriodDates(newPeriod);

            // попробуем найти данный контекст в БД
            List<XbrlContext> existingContexts = xbrlContextCrudService.findByPeriodDatesAndDimensionsHash(newPeriodDates, xbrlContext.getDimensionsHash());
            XbrlContext existingContext = !existingContexts.isEmpty() ? existingContexts.get(0) : null;

            if (existingContext != null) {
                // нашли контекст в БД
                existingContext.unpackAspectDataList();
                xbrlValue.getXbrlValueId().setXbrlContextId(existingContext.getXbrlContextId().getContextId());
                eventMessage.accept(String.format("Смена периода для факта с %s на %s (существующий контекст %s)", period, newPeriodDates.formatDate(), existingContext.getXbrlContextId().getContextId()));
            } else {
                // контекст не нашли в БД, создадим новый
                XbrlContext newContext = new XbrlContext(xbrlContext, newPeriodDates);
                // аспекты копии берутся из исходного контекста, период в них заменим на новый
                newContext.unpackAspectDataList();
                new AspectCellData(newContext.getAspectDataList()).getPeriodAspect().setAspectValue(newContext.getPeriodDates().formatDate());
                newContext.packAspectDataList();

                // добавим контекст в БД
                xbrlContextCrudService.create(newContext);
                existingContext = newContext;

                xbrlValue.getXbrlValueId().setXbrlContextId(newContext.getXbrlContextId().getContextId());
                eventMessage.accept(String.format("Смена периода для факта с %s на %s (новый контекст %s)", period, newPeriodDates.formatDate(), newContext.getXbrlContextId().getContextId()));
            }

            // для фактического изменения xbrlValue необходимо воссоздать ячейку
            xbrlValue.buildAspectDataList(existingContext);
        }
    }
}
