/*
 * Loads a label linkbase XML file into a LabelRoles object with JAXB, once, inside the
 * constructor, and then hands out its list of label roles. The constructor is the only place that
 * reads the file, so getLabelRoleList just returns what was bound there; a failed load leaves no
 * instance at all because the constructor throws.
 */
package ru.ixravik.xbrl.converter.xbrl.import_export.label_linkbase;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.converter.model.label_linkbase.LabelRole;
import ru.ixravik.xbrl.converter.model.label_linkbase.LabelRoles;

public class LabelLinkbaseParser {
    private static final Logger log = LoggerFactory.getLogger(LabelLinkbaseParser.class);

    private LabelRoles labelRoles;
    public String fileName;

    /**
     * Parses the whole file into labelRoles during construction. A missing file, an I/O error or a
     * JAXB error is logged, and then an IllegalStateException is thrown.
     */
    public LabelLinkbaseParser(String fileName) {
        this.fileName = fileName;
        try (final InputStream inputStream = new FileInputStream(fileName);) {
            final JAXBContext jaxbContext = JAXBContext.newInstance(LabelRoles.class);
            final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            labelRoles = (LabelRoles) unmarshaller.unmarshal(inputStream);
        } catch (FileNotFoundException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        } catch (JAXBException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
        // labelRoles stays null whenever any of the three catch branches ran, so this check is
        // what turns a logged failure into the IllegalStateException the caller sees.
        if (labelRoles == null) throw new IllegalStateException("Cannot parse label linkbase file: " + fileName);
    }

    /**
     * Returns the label roles parsed by the constructor.
     */
    public List<LabelRole> getLabelRoleList() {
        // labelRoles cannot be null here, because the constructor throws before an instance
        // without it can exist.
        return labelRoles.getLabelRole();
    }
}
