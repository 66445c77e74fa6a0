/*
 * Reads and writes one JAXB-bound type to and from one fixed file. The constructor builds a JAXB
 * context for the given class. write() marshals an object to the file and logs its formatted XML.
 * read() unmarshals the file back into the type.
 */
package ru.ixravik.delta.pped.utils;

import java.io.File;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlSerializer<T> {

    private static final Logger log = LoggerFactory.getLogger(XmlSerializer.class);
    private JAXBContext jaxbContext;
    private File file;


    public XmlSerializer(File file, Class<T> clazz) {
        this.file = file;
        // The context is built once here and reused to create a fresh marshaller or unmarshaller
        // on each call.
        try {
            jaxbContext = JAXBContext.newInstance(clazz);
        } catch (JAXBException e) {
            log.error("Ошибка в маршаллере", e);
        }

    }


    public void write(T obj) {
        try {
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            jaxbMarshaller.marshal(obj, file);

            // The object is marshalled a second time into a string only so the formatted XML can
            // be logged.
            StringWriter sw = new StringWriter();
            jaxbMarshaller.marshal(obj, sw);
            log.info(sw.toString());

        } catch (JAXBException e) {
            log.error("Ошибка в маршаллере во время маршаллинга", e);
            // A write failure is rethrown as unchecked, whereas read() only logs its failure.
            throw new IllegalStateException("Ошибка в маршаллере во время маршаллинга", e);
        }
    }

    @SuppressWarnings("unchecked")
    public T read() {
        T obj = null;
        try {
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            // If unmarshalling fails, null is returned. The cast is unchecked, so a file whose
            // root is another type fails only where the caller uses the result.
            obj = (T) jaxbUnmarshaller.unmarshal(file);
        } catch (JAXBException e) {
            log.error("Ошибка в маршаллере во время анмаршаллинга", e);
        }

        return obj;
    }

}
