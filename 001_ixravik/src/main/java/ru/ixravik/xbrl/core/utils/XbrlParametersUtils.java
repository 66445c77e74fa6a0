/*
 * Reads a parameters XML file through JAXB into XbrlParameter entities, one per parameter element
 * in document order. Each entity keeps the raw text as its string value and, when the text is
 * shaped like yyyy-MM-dd, also a parsed Date. An empty file gives an empty list, while a JAXB
 * failure is logged and gives null.
 */
package ru.ixravik.xbrl.core.utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.model.XbrlParameter;

public class XbrlParametersUtils {
    private static final Logger log = LoggerFactory.getLogger(XbrlParametersUtils.class);

    /**
     * Разбор файла с параметрами на список сущностей XbrlParameter
     *
     * @param fileFullName имя файла с параметрами (включает в себя путь)
     * @return список параметров
     */
    public static List<XbrlParameter> parseParameterFile(String fileFullName) {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(XmlXbrlParameters.class);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            File file = new File(fileFullName);
            // File.length is also 0 for a missing file, so a missing file gives an empty list
            // instead of an error.
            if (file.length() == 0) {
                log.info("Empty parametersFile");
                return new ArrayList<>();
            }
            XmlXbrlParameters parsedParameters = (XmlXbrlParameters) unmarshaller.unmarshal(file);
            List<XbrlParameter> xbrlParameters = parsedParameters.getParameters().stream().map(xmlXbrlParameter -> xmlXbrlParameter.buildXbrlParameter()).collect(Collectors.toList());
            // The parsed list is also printed to standard output.
            System.out.println(xbrlParameters);
            return xbrlParameters;
        } catch (JAXBException e) {
            log.error(org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e));
        }
        // Reached only after a JAXBException, so callers must tell null apart from an empty list.
        return null;
    }

    private static Date parseDate(String dateString) {
        // Created per call, since a shared SimpleDateFormat is not thread-safe. It is lenient, so
        // an out-of-range month or day rolls over rather than failing; an unparseable string gives
        // null.
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = parser.parse(dateString);
            return date;
        } catch (ParseException e) {
            return null;
        }
    }

    private XbrlParametersUtils() {
    }

    /*--------------- Внутренние классы ---------------------*/

    /**
     * Класс - обертка для JAXB, описывающая корневой элемент файла <parameters></parameters>
     */
    @XmlRootElement(name = "parameters")
    @XmlAccessorType(XmlAccessType.FIELD)
    @Data
    private static class XmlXbrlParameters {
        /**
         * Each parameter child element becomes one list item.
         */
        @XmlElement(name = "parameter")
        private List<XmlXbrlParameter> parameters = new ArrayList<>();
    }

    @XmlRootElement(name = "parameter")
    @XmlAccessorType(XmlAccessType.FIELD)
    @Data
    private static class XmlXbrlParameter {
        /**
         * With no name given, the attribute name is taken from the field: qName.
         */
        @XmlAttribute
        private String qName;
        @XmlValue
        private String value;

        public XbrlParameter buildXbrlParameter() {
            XbrlParameter xbrlParameter = new XbrlParameter();
            xbrlParameter.setQName(this.getQName());
            // matches needs the whole text to fit, so a value with a time part or spaces gets a
            // null Date but still keeps its string value.
            if (this.getValue().matches("^\\d{4}-\\d{2}-\\d{2}")) {
                Date date = parseDate(this.getValue());
                xbrlParameter.setValue(date);
            } else {
                xbrlParameter.setValue(null);
            }
            xbrlParameter.setStringValue(this.getValue());
            return xbrlParameter;
        }
    }
}
