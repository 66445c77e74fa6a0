/*
 * Holds one XBRL fact as a JPA entity. The fact is keyed by the embedded XbrlValueId made of
 * element label, report id and context id. The aspect list lives only in memory and is persisted
 * as gzip-compressed JSON in aspectDataJson. buildAspectDataList fills that list and packs it.
 * After loading, unpackAspectDataList must be called to restore the list. buildGuid derives a hash
 * from the same three key parts.
 */
package ru.ixravik.xbrl.converter.model.xbrl_content;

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

import ru.ixravik.xbrl.converter.model.DataType;
import ru.ixravik.xbrl.converter.utils.GzipUtils;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.AspectType;

@Data
@Entity
@Table(indexes = {
        @Index(columnList = "dataType", name = "idx_xbrl_value_datatype"),
        @Index(columnList = "guid", name = "idx_xbrl_value_guid"),
        @Index(columnList = "xbrlUnit", name = "idx_xbrl_value_xbrlunit"),
        @Index(columnList = "xbrlContextId", name = "idx_xbrl_value_contextid"),
        @Index(columnList = "elementLabel", name = "idx_xbrl_value_element_label")
})
@ToString
public class XbrlValue implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(XbrlValue.class);

    public static final int CSV_COL_CONTEXT = 5;
    public static final int CSV_COL_UNIT = 6;

    // Created eagerly so that buildGuid and buildAspectDataList can read key parts from a new
    // instance without a null check.
    @EmbeddedId
    private XbrlValueId xbrlValueId = new XbrlValueId();

    @Enumerated(EnumType.STRING)
    private DataType dataType;

    private String elementUri;

    @Column(length = 2048)
    private String elementName;

    // Maps to the column value1, not value, so native queries must use that column name.
    @Lob
    @Column(columnDefinition = "CLOB", name = "value1")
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

    // gzip-compressed JSON of aspectDataList
    @Lob
    @XmlTransient
    @JsonIgnore
    @ToString.Exclude
    private byte[] aspectDataJson;

    // Not persisted. After loading it stays null until unpackAspectDataList runs, and changes made
    // to it are lost unless packAspectDataList is called before saving.
    @Transient
    private List<AspectData> aspectDataList;

    // Reverses packAspectDataList: it decompresses the bytes into a JSON string, then parses that
    // string into a list of AspectData. Any IOException is logged and rethrown unchecked without
    // the original cause.
    public void unpackAspectDataList() {
        try {
            String json = GzipUtils.decompressString(aspectDataJson);
            ObjectMapper objectMapper = new ObjectMapper();
            List<AspectData> aspectDataList = objectMapper.readValue(
                    new StringReader(json),
                    new TypeReference<List<AspectData>>() {}
            );
            setAspectDataList(aspectDataList);
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new RuntimeException("Unpack value aspectData error");
        }
    }

    public void packAspectDataList() {
        ObjectMapper objectMapper = new ObjectMapper();
        String aspectDataList = null;
        try {
            // Jackson writes a null list as the JSON literal null, so packing an unset list still
            // produces bytes.
            aspectDataList = objectMapper.writeValueAsString( getAspectDataList() );
            setAspectDataJson(
                    GzipUtils.compressString(aspectDataList)
            );
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new RuntimeException("Unpack value aspectData error");
        }

    }

    // Replaces any existing list. The concept aspect always comes first and is followed by the
    // context's aspects in their original order. The context's aspect objects are shared by
    // reference, not copied.
    public void buildAspectDataList(XbrlContext xbrlContext) {

//        Объединяем аспект концепта с аспектами из контекста
        AspectData conceptAspect = new AspectData();
        conceptAspect.setAspect("concept");
        conceptAspect.setAspectValue(getXbrlValueId().getElementLabel());
        conceptAspect.setType(AspectType.CONCEPT);
        conceptAspect.setConceptPeriodType(xbrlContext.getPeriodType());
        setAspectDataList(new ArrayList<>());
        getAspectDataList().add(conceptAspect);
        // Set after the add, which still works because the list holds the same object.
        conceptAspect.setConceptDataType(getDataType());

//        set aspect data from context aspectData
        if (xbrlContext.getAspectDataList() != null) {
            // A context with no aspect list leaves only the concept aspect.
            getAspectDataList().addAll(xbrlContext.getAspectDataList());
        }

        // Packs at once so the persisted bytes match the new list.
        packAspectDataList();
    }

    // Gives the same guid for the same key. For example, context c1, label Assets and report 7
    // hash "c1 Assets 7" into a 32-character hex MD5 digest. A null part is rendered as the text
    // null.
    public void buildGuid(){
        String uidString =
                getXbrlValueId().getXbrlContextId() + " " +
                        getXbrlValueId().getElementLabel() + " " +
                        getXbrlValueId().getXbrlReportId();
        guid = DigestUtils.md5Hex(uidString);
    }
}
