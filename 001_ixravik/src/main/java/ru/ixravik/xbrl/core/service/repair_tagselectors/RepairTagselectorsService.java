/*
 * Moves facts to a corrected period, driven by concepts in the report's tables that carry a
 * repairTagSelector attribute. The calls must come in order: clearRepairData, then fillRepairData
 * for each table structure, then repairValue for each fact. fillRepairData records one mask per
 * such cell in the shared repairedFacts map, keyed by default period, open dimension hash and
 * concept QName. repairValue builds the same key from a fact's context; on a match it points the
 * fact at a context with the new period and the same dimensions, reusing a stored one or creating
 * it.
 */
package ru.ixravik.xbrl.core.service.repair_tagselectors;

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

import ru.ixravik.xbrl.core.model.XbrlPeriod;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.core.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.core.service.ConceptInMemoryService;
import ru.ixravik.xbrl.core.service.XbrlPeriodService;
import ru.ixravik.xbrl.core.service.XbrlRoleService;
import ru.ixravik.xbrl.core.service.import_export.PeriodDates;
import ru.ixravik.xbrl.core.service.internal.xbrl.XbrlContextCrudService;
import ru.ixravik.xbrl.core.utils.AspectUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.ConceptDimensionsAspectData;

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

    /**
     * Only period, openHash and conceptQname form the key, so repairValue can look a mask up with
     * newPeriod left null.
     */
    @Data
    @AllArgsConstructor
    public static class RepairedFactMask {
        // дата контекста основной модели которую инструмент обнаруживает и будет изменять
        private String period;
        // хеш незакрытых таблицей осей данного контекста
        private String openHash;
        // значение QName переданное для данного факта
        private String conceptQname;
        // дата контекста после применения инструмента
        private String newPeriod;

        /**
         * Joins the three key fields with semicolons, so period p, hash h and concept c give
         * "p;h;c"; a null field appears as the text null.
         */
        public String generateKey() {
            return period + ";" + openHash + ";" + conceptQname;
        }
    }

    /**
     * Masks of the report being processed, gathered over all its roles; clearRepairData empties them
     * before a report's tables are read. A later entry with the same key replaces the earlier one.
     */
    private Map<String, RepairedFactMask> repairedFacts = new HashMap<>();

    public void clearRepairData() {
        repairedFacts.clear();
    }

    /**
     * Scans every cell of one table and adds a mask for each cell whose concept carries a
     * repairTagSelector and yields a new period; cells without one are skipped.
     */
    public void fillRepairData(TableLinkBaseStructure tableLinkBaseStructure) {
        XbrlPeriod defaultPeriod = xbrlPeriodService.getDefaultPeriod();
        // With no default period nothing is recorded, so repairValue later leaves every fact as it
        // is.
        if (defaultPeriod == null) return;
        PeriodDates defaultDuration = PeriodDates.from(defaultPeriod);
        PeriodDates defaultInstant = defaultPeriod.getAdditionalInstant();

        // The explicit aspect dimensions are gathered from the Z, Y and X axes before any cell is
        // read, because every cell's open hash is computed against this complete set.
        Set<String> explicitAspectNodeSet = new HashSet<>();
        tableLinkBaseStructure.getZAxis().iterate((axisMemberHierarchy, parents) -> explicitAspectNodeSet.addAll(xbrlRoleService.getExplicitAspectNodeDimensionSet(axisMemberHierarchy)));
        tableLinkBaseStructure.getYAxis().iterate((axisMemberHierarchy, parents) -> explicitAspectNodeSet.addAll(xbrlRoleService.getExplicitAspectNodeDimensionSet(axisMemberHierarchy)));
        tableLinkBaseStructure.getXAxis().iterate((axisMemberHierarchy, parents) -> explicitAspectNodeSet.addAll(xbrlRoleService.getExplicitAspectNodeDimensionSet(axisMemberHierarchy)));

        tableLinkBaseStructure.iterateAllAspects(aspectDataList -> {

            AspectCellData aspectCellData = new AspectCellData(aspectDataList);
            ConceptDimensionsAspectData conceptAndDimensionsByStream = AspectCellData.getConceptAndDimensionsByStream(aspectDataList.stream());
            AspectData concept = conceptAndDimensionsByStream.getConcept();
            List<AspectData> dimensions = conceptAndDimensionsByStream.getDimensionList();

            dimensions = XbrlContextDimension.removeDefaultDimensions(dimensions,
                    tableLinkBaseStructure.getDimensionsDefault());

            List<XbrlContextDimension> xbrlDimensions =
                    XbrlContextDimension.buildFromAspectDataList(dimensions);

            // This hash must be built the same way as the one repairValue reads from a context
            // with getDimensionsOpenHash, or no key will match.
            String openHash = XbrlContextDimension.dimensionsOpenToHash(xbrlDimensions, explicitAspectNodeSet);

            // добавляем записи только в том случае когда у concept задан атрибут repairTagSelector
            if (concept != null && StringUtils.isNotBlank(concept.getRepairTagSelector())) {
                // Первый параметр id RepairedFactMask, формируется в зависимости от типа периода

                String periodString = null;
                // The old period in the key depends on the concept's period type: a duration
                // concept uses the default period's dates, an instant concept uses its additional
                // instant, and any other type leaves periodString null, so the key starts with the
                // text null.
                if (concept.getConceptPeriodType() == PeriodType.DURATION) {
                    periodString =  defaultDuration.formatDate();
                } else if (concept.getConceptPeriodType() == PeriodType.INSTANT) {
                    periodString = defaultInstant.formatDate();
                }

                AspectCellData aspectCellDataWithoutTags = SerializationUtils.clone(aspectCellData);
                aspectCellDataWithoutTags.getAspectDataList().forEach(aspectData -> aspectData.setTag(null));

                // The target period comes from the cell's own aspect data for this concept; when
                // it returns null, no mask is stored for the cell.
                PeriodDates newPeriodDates = AspectUtils.getPeriodDatesForConcept(aspectCellData.getAspectDataList(),
                        concept);

                if (newPeriodDates != null) {
                    String newDate = newPeriodDates.formatDate();

                    RepairedFactMask repairedFactMask = new RepairedFactMask(periodString,
                            openHash,
                            concept.getAspectValue(),
                            newDate);

                    // A mask with the same period, hash and concept replaces the earlier entry, so
                    // the last table read wins.
                    repairedFacts.put(repairedFactMask.generateKey(), repairedFactMask);
                }
            }
        });
    }

    /**
     * Rebuilds the key from the fact's context (formatted period, open hash) and the value's
     * element label; facts whose key has no mask are left unchanged.
     */
    public void repairValue(XbrlContext xbrlContext, XbrlValue xbrlValue, Consumer<String> eventMessage) {
        String openHash = xbrlContext.getDimensionsOpenHash();
        String period = xbrlContext.getPeriodDates().formatDate();
        String conceptQname = xbrlValue.getXbrlValueId().getElementLabel();
        String key = new RepairedFactMask(period, openHash, conceptQname, null).generateKey();

        if (repairedFacts.containsKey(key)) {
            String newPeriod = repairedFacts.get(key).getNewPeriod();
            PeriodDates newPeriodDates = new PeriodDates(newPeriod);
            // The target context must match the new period and the full dimensions hash of the
            // current context, not just the open hash.
            List<XbrlContext> existingContexts = xbrlContextCrudService
                    .findByPeriodDatesAndDimensionsHash(newPeriodDates, xbrlContext.getDimensionsHash());

            // If several contexts match, the first one returned is used.
            XbrlContext existingContext = existingContexts.isEmpty() ? null : existingContexts.get(0);

            if (existingContext != null) {
                // The aspect data is unpacked here because buildAspectDataList below reads it from
                // this context.
                existingContext.unpackAspectDataList();
                xbrlValue.getXbrlValueId().setXbrlContextId(existingContext.getXbrlContextId().getContextId());
                eventMessage.accept(String.format("Смена периода для факта с %s на %s (существующий контекст %s)", period, newPeriodDates.formatDate(), existingContext.getXbrlContextId().getContextId()));
            } else {
                // The copy keeps the original context's data with the new period, its aspect data
                // included. It is created before its id is given to the value.
                XbrlContext newContext = new XbrlContext(xbrlContext, newPeriodDates);
                newContext.unpackAspectDataList();
                // In the copy, the period aspect is set to the new formatted period and the aspect
                // data is packed again before create, so the stored aspect data agrees with the
                // copy's period.
                new AspectCellData(newContext.getAspectDataList()).getPeriodAspect().setAspectValue(newContext.getPeriodDates().formatDate());
                newContext.packAspectDataList();
                xbrlContextCrudService.create(newContext);
                xbrlValue.getXbrlValueId().setXbrlContextId(newContext.getXbrlContextId().getContextId());
                eventMessage.accept(String.format("Смена периода для факта с %s на %s (новый контекст %s)", period, newPeriodDates.formatDate(), newContext.getXbrlContextId().getContextId()));
                existingContext = newContext;
            }
            // Both branches end here: the fact's own aspect data is rebuilt from the context it
            // now points to.
            xbrlValue.buildAspectDataList(existingContext);
        }
    }
}
