/*
 * Loads a second XBRL instance file into the comparison tables, replacing whatever they held.
 * fillComparingModel clears both repositories, opens the file and hands it to an anonymous
 * XbrlXmlParser subclass. Its callbacks turn each context into an XbrlContextComp and each fact
 * into an XbrlValueComp, saving each one as it arrives, and skip units and footnotes. All the
 * deletes and saves share one new transaction on the cache transaction manager.
 */
package ru.ixravik.xbrl.converter.service.comparing;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.converter.config.ConfigProperties;
import ru.ixravik.xbrl.converter.exception.IncompatibleSchemaRefException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.validation.PositionInfo;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.converter.model.xbrl_content.comparing.XbrlContextComp;
import ru.ixravik.xbrl.converter.model.xbrl_content.comparing.XbrlValueComp;
import ru.ixravik.xbrl.converter.repository.XbrlContextCompRepository;
import ru.ixravik.xbrl.converter.repository.XbrlValueCompRepository;
import ru.ixravik.xbrl.converter.service.ConceptInMemoryService;
import ru.ixravik.xbrl.converter.service.NamespacesService;
import ru.ixravik.xbrl.converter.xbrl.import_export.scenario.XbrlContextScenarioParser;
import ru.ixravik.xbrl.converter.xbrl.import_export.xml.XbrlXmlParser;

@Service
public class ComparingModelProcessor {

    @Autowired
    private ConfigProperties configProperties;

    @Autowired
    private XbrlContextCompRepository xbrlContextCompRepository;

    @Autowired
    private XbrlValueCompRepository xbrlValueCompRepository;

    @Autowired
    private ConceptInMemoryService conceptInMemoryService;

    @Autowired
    NamedParameterJdbcTemplate jdbcTemplate;

    @Autowired
    private NamespacesService namespacesService;

    /**
     * REQUIRES_NEW suspends any caller transaction, so this clear-and-reload commits or rolls back
     * on its own, apart from the caller's outcome.
     */
    @Transactional(value = "cacheTransactionManager", propagation = Propagation.REQUIRES_NEW)
    public void fillComparingModel(XbrlPackage xbrlPackage, final String otherXbrlInstance) throws IncompatibleSchemaRefException {

        // Both tables are emptied first so the model holds only the instance about to be parsed;
        // values are cleared before the contexts they name by id.
        xbrlValueCompRepository.deleteAll();
        xbrlContextCompRepository.deleteAll();
        // The package's XSD path is handed to the parser as the expected schema reference for the
        // other instance.
        final String expectedSchema = xbrlPackage.getPathToXsd();

        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(otherXbrlInstance))) {

            // the parser processes the whole instance in its constructor
            new XbrlXmlParser(configProperties.getXbrl(), inputStream, namespacesService.getDefaultPrefixes(),
                    expectedSchema, null, otherXbrlInstance) {
                @Override
                public void processXbrlContext(XbrlContext xbrlContext, String fileName, Integer rowNumber) {
                    String scenario = xbrlContext.getScenario();
                    // Scenario dimensions arrive one by one through the callback and go into the
                    // context's dimension list; null results are dropped.
                    new XbrlContextScenarioParser(scenario, dim -> {
                        if (dim != null) {
                            xbrlContext.getXbrlContextDimensions().add(dim);
                        }
                    });
                    String segment = xbrlContext.getSegment();
                    // The segment is parsed the same way, but only when it has non-whitespace
                    // text, so dimensions from both parts end up in one list.
                    if (StringUtils.isNotBlank(segment)) {
                        new XbrlContextScenarioParser(segment, dim -> {
                            if (dim != null) {
                                xbrlContext.getXbrlContextDimensions().add(dim);
                            }
                        });
                    }

                    // Runs after both parses so it sees every collected dimension; the hash and
                    // dimensions copied into the entity below are read only after it.
                    xbrlContext.rebuildDimensions(conceptInMemoryService.getExplicitAspectNodeSet());

                    // Only the context id, the period fields and the dimension data are copied,
                    // and the entity is saved at once, one save per context.
                    XbrlContextComp xbrlContextComp = new XbrlContextComp();
                    xbrlContextComp.setContextId(xbrlContext.getXbrlContextId().getContextId());
                    xbrlContextComp.setStartDate(xbrlContext.getStartDate());
                    xbrlContextComp.setEndDate(xbrlContext.getEndDate());
                    xbrlContextComp.setInstantDate(xbrlContext.getInstantDate());
                    xbrlContextComp.setPeriodType(xbrlContext.getPeriodType());
                    xbrlContextComp.setDimensionsHash(xbrlContext.getDimensionsHash());
                    xbrlContextComp.setDimensions(xbrlContext.getDimensions());
                    xbrlContextCompRepository.save(xbrlContextComp);
                }

                // Units and footnotes are not part of the comparison model, so these callbacks do
                // nothing.
                @Override
                public void processXbrlUnit(XbrlUnit xbrlUnit, String fileName, Integer rowNumber) {

                }

                @Override
                public void processXbrlFootnote(XbrlFootnote xbrlFootnote, String fileName, Integer rowNumber) {

                }

                @Override
                public void processXbrlValue(final String contextId, final String unitId, final XbrlValue xbrlValue, String fileName,
                                             PositionInfo positionInfo) throws NotFoundException {
                    // Each fact becomes a row holding its element label, the raw context id string
                    // and its value; unitId is not stored, so facts differing only in unit look
                    // alike here.
                    XbrlValueComp xbrlValueComp = new XbrlValueComp();
                    xbrlValueComp.setElementLabel(xbrlValue.getXbrlValueId().getElementLabel());
                    xbrlValueComp.setXbrlContextId(contextId);
                    xbrlValueComp.setValue(xbrlValue.getValue());
                    xbrlValueCompRepository.save(xbrlValueComp);
                }
            };
        } catch (IOException e) {
            // A missing or unreadable file becomes an unchecked exception, which under Spring's
            // default rollback rules undoes the new transaction, including the deletes above.
            throw new RuntimeException();
        }
    }
}
