/*
 * Parses one label linkbase file into a JAXB-bound LabelRoles object while the parser is being
 * constructed, so each instance holds the result for a single file and getLabelRoleList only reads
 * from it. The file is opened once and closed before the constructor returns.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.label_linkbase;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.model.label_linkbase.LabelRole;
import ru.ixravik.xbrl.core.model.label_linkbase.LabelRoles;

public class LabelLinkbaseParser {
    private static final Logger log = LoggerFactory.getLogger(LabelLinkbaseParser.class);

    /**
     * Set only by a successful unmarshal, so it is non-null in every instance whose constructor
     * returned.
     */
    private LabelRoles labelRoles;

    public String fileName;

    /**
     * The file is parsed here. Any I/O, XML or JAXB failure is logged, and then an
     * IllegalStateException is thrown.
     */
    public LabelLinkbaseParser(String fileName) {
        this.fileName = fileName;
        try (InputStream inputStream = new FileInputStream(fileName)) {
            JAXBContext jaxbContext = JAXBContext.newInstance(LabelRoles.class);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            // внешние сущности не разрешаются
            XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            // The unmarshalled root is cast to LabelRoles, so a file whose root binds to another
            // class throws ClassCastException, which none of the catches below handle.
            labelRoles = (LabelRoles) unmarshaller.unmarshal(xmlInputFactory.createXMLStreamReader(inputStream));
        } catch (FileNotFoundException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        } catch (JAXBException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        } catch (XMLStreamException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
        if (labelRoles == null) throw new IllegalStateException("Cannot parse label linkbase file: " + fileName);
    }

    /**
     * Returns the label roles parsed by the constructor.
     */
    public List<LabelRole> getLabelRoleList() {
        // No null check is needed here because the constructor throws whenever labelRoles stayed
        // null.
        return labelRoles.getLabelRole();
    }
}
