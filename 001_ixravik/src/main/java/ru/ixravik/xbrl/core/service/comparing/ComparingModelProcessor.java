/*
 * Builds a comparison model from a second XBRL instance file. The stored comparison contexts and
 * values are wiped, and the file's stream is handed to an anonymous XbrlXmlParser subclass. Each
 * context and value that subclass receives through its overridden callbacks is saved as an
 * XbrlContextComp or XbrlValueComp, while units and footnotes are dropped. Contexts and values are
 * linked only by the context id string, so a value row belongs to whichever context row carries
 * the same id.
 */
package ru.ixravik.xbrl.core.service.comparing;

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

import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.xbrl.core.exception.IncompatibleSchemaRefException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model.validation.PositionInfo;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.core.model.xbrl_content.comparing.XbrlContextComp;
import ru.ixravik.xbrl.core.model.xbrl_content.comparing.XbrlValueComp;
import ru.ixravik.xbrl.core.repository.XbrlContextCompRepository;
import ru.ixravik.xbrl.core.repository.XbrlValueCompRepository;
import ru.ixravik.xbrl.core.service.ConceptInMemoryService;
import ru.ixravik.xbrl.core.service.NamespacesService;
import ru.ixravik.xbrl.core.xbrl.import_export.scenario.XbrlContextScenarioParser;
import ru.ixravik.xbrl.core.xbrl.import_export.xml.XbrlXmlParser;

@Service
public class ComparingModelProcessor {
    /**
     * Injected through the setter below rather than on the field; it supplies the XBRL settings
     * passed to the parser.
     */
    private PpedProperties ppedProperties;
    @Autowired
    private XbrlContextCompRepository xbrlContextCompRepository;
    @Autowired
    private XbrlValueCompRepository xbrlValueCompRepository;

    @Autowired
    private ConceptInMemoryService conceptInMemoryService;
    @Autowired
    @SuppressWarnings("Spring")
    NamedParameterJdbcTemplate jdbcTemplate;
    @Autowired
    private NamespacesService namespacesService;

    @Autowired
    public void setPpedProperties(PpedProperties ppedProperties) {
        this.ppedProperties = ppedProperties;
    }

    // Сравнение с другим экземпляром доклада
    @Transactional(value = "cacheTransactionManager", propagation = Propagation.REQUIRES_NEW)
    public void fillComparingModel(final XbrlPackage xbrlPackage, final String otherXbrlInstance) throws IncompatibleSchemaRefException {
        // REQUIRES_NEW suspends any caller transaction, so the clearing and saving commit or roll
        // back on their own. Both tables are emptied first so the model holds only the instance
        // read by this call.
        xbrlValueCompRepository.deleteAll();
        xbrlContextCompRepository.deleteAll();

        final String expectedSchema = xbrlPackage.getPathToXsd();

        // Try-with-resources closes the stream whether parsing finishes or fails. An IOException
        // from opening or reading the file is rethrown unchecked in the catch below, and by
        // Spring's default rules that rolls back the new transaction, deletes included.
        try (InputStream in = new BufferedInputStream(new FileInputStream(otherXbrlInstance))) {
            new XbrlXmlParser(ppedProperties.getXbrl(), in, namespacesService.getDefaultPrefixes(), expectedSchema, null, otherXbrlInstance) {
                @Override
                public void processXbrlContext(XbrlContext xbrlContext, String fileName, Integer rowNumber) {
                    final String scenario = xbrlContext.getScenario();
                    // Dimensions from the scenario and, when it is not blank, from the segment are
                    // appended to the same dimension list of the context; null dimensions are
                    // skipped.
                    XbrlContextScenarioParser parser = new XbrlContextScenarioParser(scenario, dim -> {
                        if (dim != null) {
                            xbrlContext.getXbrlContextDimensions().add(dim);
                        }
                    });
                    final String segment = xbrlContext.getSegment();
                    if (StringUtils.isNotBlank(segment)) {
                        XbrlContextScenarioParser segmentParser = new XbrlContextScenarioParser(segment, dim -> {
                            if (dim != null) {
                                xbrlContext.getXbrlContextDimensions().add(dim);
                            }
                        });
                    }
                    // Runs only after both sources have added their dimensions and before the hash
                    // and dimensions are copied below, so the copied values reflect the full set.
                    xbrlContext.rebuildDimensions(conceptInMemoryService.getExplicitAspectNodeSet());
                    // Only the id, period fields and dimensions are kept; values later find this
                    // row through the plain contextId string.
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

                @Override
                public void processXbrlUnit(XbrlUnit xbrlUnit, String fileName, Integer rowNumber) {
                    //не берем единицы измерения
                }

                @Override
                public void processXbrlValue(String contextId, String unitId, XbrlValue xbrlValue, String fileName, PositionInfo positionInfo) throws NotFoundException {
                    // The unit id given to this callback is ignored; each value keeps only its
                    // element label, its context id and the raw value text.
                    XbrlValueComp xbrlValueComp = new XbrlValueComp();
                    xbrlValueComp.setElementLabel(xbrlValue.getXbrlValueId().getElementLabel());
                    xbrlValueComp.setXbrlContextId(contextId);
                    xbrlValueComp.setValue(xbrlValue.getValue());
                    xbrlValueCompRepository.save(xbrlValueComp);
                }

                @Override
                public void processXbrlFootnote(XbrlFootnote xbrlFootnote, String fileName, Integer rowNumber) {
                    //не берем сноски
                }
            };
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
