/*
 * Declares the storage operations for XBRL fact values keyed by XbrlValueId. They cover listing,
 * lookup by key, id, guid, context or element fields, create, update and delete, deletion per
 * report, counts per context, bulk update of unit, decimals and precision for a data type, and
 * building aspect data from value DTOs.
 */
package ru.ixravik.xbrl.core.service.internal.xbrl;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;

import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model.DataType;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlValueContextCounter;
import ru.ixravik.xbrl.core.model.tableLinkBase.XbrlValueDTO;
import ru.ixravik.xbrl.core.model.web.rest.AspectDataWrapper;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValueId;

public interface XbrlValueCrudService {
    List<XbrlValue> list();
    Slice<XbrlValue> list(Pageable pageable);
    XbrlValue find(XbrlValueId xbrlValueId);
    XbrlValue create(XbrlValue xbrlValue);
    /**
     * The footnote service in this package calls update to store a generated footnote fact id on a
     * value, and to clear that id by saving the value with a null id.
     */
    XbrlValue update(XbrlValue xbrlValue);
    void delete(XbrlValueId xbrlValueId) throws NotFoundException;
    void deleteFound(XbrlValue xbrlValue);
    void deleteAllByXbrlReport(XbrlReport xbrlReport);
    long count();
    void updateUnitDecimalsPrecisionByDataType(DataType dataType, XbrlUnit xbrlUnit, Integer decimals, Integer precision);
    XbrlValue findByIdForFootnote(String id);
    List<XbrlValue> findAllByIdForFootnote(String id);

    List<XbrlValue> findByElementNameAndElementUriAndContextAndReportId(String elementName, String elementUri, String context, Long reportId);
    List<XbrlValue> findByContextIdHash(String contextIdHash);
    List<XbrlValue> findByContextId(String contextId);
    Long countByContextId(String contextId);

    List<XbrlValueContextCounter> findValueCountGroupByXbrlContextId();

    XbrlValue findByGuid(String guid);
    void updateContextConnection(XbrlValue xbrlValue, String contextId);

    List<XbrlValueDTO> findAllByValue(String value);

    /**
     * The footnote service in this package passes the DTOs it gathered for every linked row of one
     * footnote text.
     */
    List<AspectDataWrapper> getAspectDataByXbrlValueDTO(List<XbrlValueDTO> xbrlValueDTOList);
    boolean isEmpty();
    List<XbrlValue> findByElementName(String elementName);
}
