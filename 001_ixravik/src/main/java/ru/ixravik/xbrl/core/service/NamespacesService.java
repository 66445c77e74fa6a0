/*
 * Keeps a list of XML namespaces, each a prefix, a URI and a used flag, plus a URI-to-prefix map
 * rebuilt whenever the list is replaced, and persists the list as JSON in KeyValueStoreService
 * under one fixed key. onCreate loads it at startup, parse reads a namespace XML file through JAXB
 * and carries over used flags from the previous list, and save takes a list as given; all three
 * store the result. Most readers go through getNamespaces, which re-reads the store on every call,
 * so once something is stored the store, not the field, decides what they see.
 */
package ru.ixravik.xbrl.core.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class NamespacesService {
    private static final Logger log = LoggerFactory.getLogger(NamespacesService.class);

    public static final String NAMESPACES_STORE_KEY = "namespaces";

    @Autowired
    private KeyValueStoreService keyValueStoreService;

    /**
     * The field is reassigned rather than added to; after a parse that yields nothing it holds an
     * immutable empty list.
     */
    private List<XbrlXmlNamespace> namespaces = new ArrayList<>();

    /**
     * Holds only entries that have a prefix; like the list it is replaced, not edited, so a map
     * obtained earlier from getDefaultPrefixes keeps its old contents.
     */
    private Map<String, String> defaultPrefixes = new HashMap<>();

    @PostConstruct
    public void onCreate() {
        // A read failure is only logged, leaving the empty list and map the service was built
        // with.
        try {
            log.info("Load namespaces from store");
            readNamespaces();
            log.info("Load namespaces from store complete. Loaded namespaces: {}", namespaces.size());
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }

    }

    /**
     * The argument is a file path handed to parseNamespaceFile; a missing, empty or unparsable
     * file ends as an empty list, and that empty list is then stored, replacing any saved
     * namespaces.
     */
    public void parse(String namespaceXml) {
        log.info("Load namespaces from file");
        namespaces = mergeUsedNamespaces( parseNamespaceFile(namespaceXml) );
        log.info("Load namespaces from fule complete. Loaded namespaces: {}", namespaces.size());
        // Keyed by namespace URI. A duplicate URI makes toMap throw IllegalStateException; entries
        // without a prefix are left out of the map.
        defaultPrefixes = namespaces.stream()
                .filter(ns -> ns.getPrefix() != null)
                .collect(Collectors.toMap(XbrlXmlNamespace::getValue, XbrlXmlNamespace::getPrefix));

        try {
            // If writing fails, the new list lives only in memory, and getNamespaces, which
            // re-reads the store, keeps returning the previously stored list.
            writeNamespaces();
        } catch (JsonProcessingException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }

    }

    // Переносит признак использования из текущего списка namespaces в новый список
    private List<XbrlXmlNamespace> mergeUsedNamespaces(List<XbrlXmlNamespace> xbrlXmlNamespaces) {
        // Built before the empty check, so a previous list holding the same URI twice makes toMap
        // throw even when the new list is empty.
        Map<String, Boolean> usedNamespaces = namespaces.stream()
                .collect(Collectors.toMap(XbrlXmlNamespace::getValue, XbrlXmlNamespace::isUsed));
        if ( CollectionUtils.isEmpty(xbrlXmlNamespaces) )
            return Collections.emptyList();
        // The new list is changed in place. Example: old list has A used and C used; new list
        // parses as A and B, both false because the flag is not read from XML; afterwards A is
        // true, B stays false and C is dropped.
        for (XbrlXmlNamespace xbrlXmlNamespace : xbrlXmlNamespaces) {
            String uri = xbrlXmlNamespace.getValue();
            if (StringUtils.isBlank(uri))
                continue;
            Boolean isUsed = usedNamespaces.get( uri );
            if ( isUsed == null )
                continue;
            xbrlXmlNamespace.setUsed(isUsed);
        }
        return xbrlXmlNamespaces;
    }

    /**
     * Reads only the in-memory map without re-reading the store; null for an unknown URI or one
     * without a prefix.
     */
    public String getDefaultPrefixForNamespace(String namespaceUri) {
        return defaultPrefixes.get(namespaceUri);
    }

    public Map<String, String> getDefaultPrefixes() {
        return defaultPrefixes;
    }

    /**
     * Three outcomes: the parsed list, a new empty list when the file has zero length (File.length
     * also gives zero for a missing file), or null when JAXB fails.
     */
    public static List<XbrlXmlNamespace> parseNamespaceFile(String fileFullName) {

        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(XbrlXmlNamespaces.class);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            File file = new File(fileFullName);
            if (file.length() == 0) {
                log.info("Empty parametersFile");
                return new ArrayList<>();
            }
            XbrlXmlNamespaces parsedNamespaces = (XbrlXmlNamespaces) unmarshaller.unmarshal(file);
            return parsedNamespaces.getNamespaces();
        } catch (JAXBException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
        return null;
    }

    /**
     * Same unmarshalling from XML text instead of a file, with no length check; any JAXBException
     * gives null.
     */
    public static List<XbrlXmlNamespace> parseNamespaceXml(String xml) {

        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(XbrlXmlNamespaces.class);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            StringReader reader = new StringReader(xml);
            XbrlXmlNamespaces parsedNamespaces = (XbrlXmlNamespaces) unmarshaller.unmarshal(reader);
            return parsedNamespaces.getNamespaces();
        } catch (JAXBException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
        return null;
    }


    /**
     * Maps a namespace element: prefix from its attribute, URI from its text. isUsed is transient
     * to JAXB, so parsed entries start false, but Jackson sees it through isUsed and setUsed as
     * the used property, so the flag survives the JSON round trip through the store.
     */
    @ToString
    @EqualsAndHashCode
    @Getter
    @XmlRootElement(name = "namespace")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class XbrlXmlNamespace {

        @XmlAttribute
        private String prefix;
        @XmlValue
        private String value;

        @XmlTransient
        private boolean isUsed;

        public void setPrefix(final String prefix) {
            this.prefix = prefix;
        }

        public void setValue(final String value) {
            this.value = value;
        }

        public void setUsed(final boolean used) {
            isUsed = used;
        }
    }

    /**
     * Root namespaces element whose repeated namespace children fill the list, which starts empty.
     */
    @ToString
    @EqualsAndHashCode
    @Getter
    @XmlRootElement(name = "namespaces")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class XbrlXmlNamespaces {
        @XmlElement(name = "namespace")
        private List<XbrlXmlNamespace> namespaces = new ArrayList<>();

        public void setNamespaces(final List<XbrlXmlNamespace> namespaces) {
            this.namespaces = namespaces;
        }
    }

    /**
     * Unlike parse, the used flags are kept exactly as the given list carries them; a null list
     * fails at the stream call before anything is stored.
     */
    public void save(List<XbrlXmlNamespace> namespaces) {
        this.namespaces = namespaces;
        defaultPrefixes = namespaces.stream()
                .filter(ns -> ns.getPrefix() != null)
                .collect(Collectors.toMap(XbrlXmlNamespace::getValue, XbrlXmlNamespace::getPrefix));

        try {
            writeNamespaces();
        } catch (JsonProcessingException e) {
            log.error("Сохранение информации об использованных namespaces. Ошибка сохранения.");
            log.error(ExceptionUtils.getStackTrace(e));
        }

    }

    /**
     * Re-reads the store first, then keeps entries whose used flag is true.
     */
    public List<XbrlXmlNamespace> getUsedNamespaceList() {
        List<XbrlXmlNamespace> namespaces = getNamespaces();
        if (CollectionUtils.isEmpty(namespaces))
            return Collections.emptyList();
        return namespaces.stream().filter(XbrlXmlNamespace::isUsed).collect(Collectors.toList());
    }

    public List<XbrlXmlNamespace> getNamespacesListFromDefaultPrefixes(Set<String> memberPrefixSet) {
        // A null or empty set returns an empty list without reading the store.
        if (CollectionUtils.isEmpty(memberPrefixSet))
            return Collections.emptyList();
        List<XbrlXmlNamespace> namespaces = getNamespaces();
        // Removes null and "" from the caller's own set so that prefix-less namespaces are not
        // matched; for {"a", null} only namespaces with prefix "a" come back.
        memberPrefixSet.remove(null);
        memberPrefixSet.remove("");

        return namespaces.stream()
                .filter(xbrlXmlNamespace -> memberPrefixSet.contains(xbrlXmlNamespace.getPrefix()))
                .collect(Collectors.toList());
    }


    /**
     * Serialises the whole current list each time, replacing the stored value.
     */
    private void writeNamespaces() throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        String json = objectMapper.writeValueAsString(namespaces);
        keyValueStoreService.putString(NAMESPACES_STORE_KEY, json);
    }

    /**
     * A missing or blank stored value leaves both fields untouched; malformed JSON throws
     * IOException before either is changed.
     */
    private void readNamespaces() throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        TypeReference<List<XbrlXmlNamespace>> typeReference = new TypeReference<List<XbrlXmlNamespace>>(){};
        String json = keyValueStoreService.getString(NAMESPACES_STORE_KEY);
        if (StringUtils.isNotBlank(json)) {
            namespaces = objectMapper.readValue(json, typeReference);
            defaultPrefixes = namespaces.stream()
                    .filter(ns -> ns.getPrefix() != null)
                    .collect(Collectors.toMap(XbrlXmlNamespace::getValue, XbrlXmlNamespace::getPrefix));
        }
    }

    /**
     * On a read failure the stack trace is printed and the list already in memory is returned.
     */
    public List<XbrlXmlNamespace> getNamespaces() {
        try {
            readNamespaces();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return namespaces;
    }

    public List<String> getFilterNamespaces() {
        List<XbrlXmlNamespace> xbrlXmlNamespaceList = getNamespaces();

        // Lowercased URIs are matched against a fixed prefix, then digit groups of four, two and
        // two joined by hyphens, then /tab/; the matching URIs themselves are returned.
        String urlRx = "^http://www.cbr.ru/xbrl/iss/rep/\\d{4}-\\d{2}-\\d{2}/tab/.*";
        return xbrlXmlNamespaceList.stream()
                .map(XbrlXmlNamespace::getValue)
                .filter(value -> value.toLowerCase().matches(urlRx))
                .collect(Collectors.toCollection(LinkedList::new));
    }

    public List<XbrlXmlNamespace> getNamespacesListFilter() {
        List<XbrlXmlNamespace> xbrlXmlNamespaceList = getNamespaces();
        List<XbrlXmlNamespace> xmlNamespaces = new LinkedList<>();

        // Same pattern on the URI as it stands, so unlike getFilterNamespaces an upper-case URI
        // does not match; the namespace objects are returned.
        String urlRx = "^http://www.cbr.ru/xbrl/iss/rep/\\d{4}-\\d{2}-\\d{2}/tab/.*";

        for (XbrlXmlNamespace xmlNamespace : xbrlXmlNamespaceList) {
            if (xmlNamespace.getValue().matches(urlRx))
                xmlNamespaces.add(xmlNamespace);
        }

        return xmlNamespaces;
    }

}
