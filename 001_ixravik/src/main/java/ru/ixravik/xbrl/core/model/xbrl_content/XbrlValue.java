/*
 * Stores one reported fact as a JPA entity keyed by element label, report id and context id, along
 * with its data type, raw value, unit and precision settings. buildAspectDataList puts a concept
 * aspect and the context's aspects into the transient aspectDataList, then packs that list.
 * Packing stores the list as gzip-compressed JSON in aspectDataJson, which is the persisted form.
 * After loading, unpackAspectDataList rebuilds the list and needs aspectDataJson to be set.
 * buildGuid hashes the three key parts with MD5.
 */
package ru.ixravik.xbrl.core.model.xbrl_content;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Index;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import lombok.Data;
import lombok.ToString;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.model.DataType;
import ru.ixravik.xbrl.core.utils.GzipUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;

@Data
@Entity
@Table(indexes = {
        @Index(name = "idx_xbrl_value_datatype", columnList = "dataType"),
                @Index(name = "idx_xbrl_value_guid", columnList = "guid"),
                @Index(name = "idx_xbrl_value_xbrlunit", columnList = "xbrlUnit"),
                @Index(name = "idx_xbrl_value_contextid", columnList = "xbrlContextId"),
                @Index(name = "idx_xbrl_value_element_label", columnList = "elementLabel")
})
public class XbrlValue implements Serializable {

    public static final int CSV_COL_CONTEXT = 5;
    public static final int CSV_COL_UNIT = 6;

    private static final Logger log = LoggerFactory.getLogger(XbrlValue.class);
    @EmbeddedId
    private XbrlValueId xbrlValueId = new XbrlValueId();

    @Enumerated(EnumType.STRING)
    private DataType dataType;

    private String elementUri;

    @Column(length = 2048)
    private String elementName;

    @Lob
    private String value;

    private String nil;
    private String xbrlUnit;

    private String tuple;

    private Integer precision;
    private Integer decimals;
    private String lang;

    private String contextIdHash;
    @Column(length = 8092)
    private String id;

    private String guid;

    // Compressed JSON form of aspectDataList, kept out of JSON, XML and toString output.
    @Lob
    @JsonIgnore
    @XmlTransient
    @ToString.Exclude
    private byte[] aspectDataJson;

    // Not persisted; changes reach the database only after packAspectDataList copies them into
    // aspectDataJson.
    @Transient
    private List<AspectData> aspectDataList;

    // Decompresses the bytes and parses the JSON array into AspectData objects; on an IOException
    // the error is logged, rethrown unchecked, and aspectDataList keeps its old value.
    public void unpackAspectDataList() {
        try {
            String json = GzipUtils.decompressString(aspectDataJson);
            ObjectMapper objectMapper = new ObjectMapper();
            List<AspectData> aspectDataList = objectMapper.readValue(
                    new StringReader(json), new TypeReference<List<AspectData>>() {
            });
            setAspectDataList(aspectDataList);
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new RuntimeException("Unpack value aspectData error");
        }
    }

    // A null list serializes as JSON null, so packing before building or unpacking stores that.
    public void packAspectDataList() {
        ObjectMapper objectMapper = new ObjectMapper();
        String json = null;
        try {
            json = objectMapper.writeValueAsString(getAspectDataList());
            setAspectDataJson(GzipUtils.compressString(json));
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new RuntimeException("Unpack value aspectData error");
        }
    }

    // The concept entry always comes first, followed by the context's aspects in their order; a
    // context with a null list leaves just the concept entry.
    public void buildAspectDataList(XbrlContext xbrlContext) {
        AspectData conceptAspect = new AspectData();
        conceptAspect.setAspect("concept");
        conceptAspect.setAspectValue(getXbrlValueId().getElementLabel());
        conceptAspect.setType(AspectType.CONCEPT);
        conceptAspect.setConceptPeriodType(xbrlContext.getPeriodType());

        // A new list replaces any earlier one, so repeated calls do not pile up entries.
        setAspectDataList(new ArrayList<>());
        getAspectDataList().add(conceptAspect);
        // This is set after the add, which still works because the list holds this same object, so
        // the data type ends up in the packed JSON.
        conceptAspect.setConceptDataType(getDataType());

        if (xbrlContext.getAspectDataList() != null) {
            getAspectDataList().addAll(xbrlContext.getAspectDataList());
        }

        packAspectDataList();
    }

    // Null key parts join as the text "null"; for example, context "c1", label "Assets" and report
    // 7 hash the string "c1 Assets 7".
    public void buildGuid() {
        String uidString = getXbrlValueId().getXbrlContextId()
                + " " + getXbrlValueId().getElementLabel()
                + " " + getXbrlValueId().getXbrlReportId();

        guid = DigestUtils.md5Hex(uidString);

    }

}
