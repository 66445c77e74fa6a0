/*
 * Stores and looks up XBRL fact values, mostly by delegating to XbrlValueRepository, and runs two
 * bulk JPQL statements directly through an EntityManager bound to the "cachePU" unit. Lookups by
 * footnote id, context, guid and element support footnote linking and editing.
 * updateContextConnection rewrites a value's context key in storage and in memory, then asks the
 * footnote service to move footnotes from the old key. findAllByValue gathers search hits, and
 * getAspectDataByXbrlValueDTO turns them into aspect lists tagged with matching
 * presentation/definition and table roles, sorted by table role.
 */
package ru.ixravik.xbrl.core.service.internal.xbrl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model.DataType;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlValueContextCounter;
import ru.ixravik.xbrl.core.model.tableLinkBase.XbrlValueDTO;
import ru.ixravik.xbrl.core.model.web.rest.AspectDataWrapper;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValueId;
import ru.ixravik.xbrl.core.repository.XbrlValueRepository;
import ru.ixravik.xbrl.core.service.EnumerationsService;
import ru.ixravik.xbrl.core.service.XbrlRoleService;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;

@Service
public class XbrlValueCrudServiceImpl implements XbrlValueCrudService {
  private static final Logger log = LoggerFactory.getLogger(XbrlValueCrudServiceImpl.class);

  @Autowired
  private XbrlValueRepository xbrlValueRepository;
  @Autowired
  private XbrlRoleService xbrlRoleService;
  @Autowired
  private XbrlFootnoteCrudService xbrlFootnoteCrudService;
  @Autowired
  private EnumerationsService enumerationService;

  
  /**
   * Used only by the two bulk statements below; JPA bulk updates bypass the persistence context,
   * so already loaded XbrlValue instances keep their old field values after those statements run.
   */
  @PersistenceContext(unitName = "cachePU")
  private EntityManager entityManager; 



  @Override
  public List<XbrlValue> list() {
    return xbrlValueRepository.findAll();
  }

  @Override
  public Slice<XbrlValue> list(Pageable pageable) {
      return xbrlValueRepository.findAll(pageable);
  }

  @Override
  public XbrlValue find(XbrlValueId id) {
      // A missing id gives null rather than an exception; delete turns that null into
      // NotFoundException, while update ignores it.
      XbrlValue xbrlValue = xbrlValueRepository.findById(id).orElse(null);
      if (xbrlValue == null) {
          log.trace("Xbrl value not found with id " + id);
      }
      return xbrlValue;
  }

  @Override
  public XbrlValue create(XbrlValue xbrlValue){
      return xbrlValueRepository.save(xbrlValue);
  }

  @Override
  public XbrlValue update(XbrlValue xbrlValue) {
      // The lookup result is not checked, so save runs whether or not a stored value has this id.
      find(xbrlValue.getXbrlValueId());
      return xbrlValueRepository.save(xbrlValue);
  }

  @Override
  public void delete(XbrlValueId id) throws NotFoundException {
      XbrlValue xbrlValue = find(id);
      if (xbrlValue == null) {
          throw new NotFoundException();
      }
      xbrlValueRepository.delete(xbrlValue);
  }

  @Override
  public void deleteFound(XbrlValue xbrlValue) {
      // Unlike delete, bad input here is logged and skipped without throwing: a null value, a null
      // key, or an element label that is null, empty or whitespace per StringUtils.isBlank.
      if (xbrlValue == null) {
          log.warn("Found XbrlValue for deleting is null");
          return;
      }
      if (xbrlValue.getXbrlValueId() == null || StringUtils.isBlank(xbrlValue.getXbrlValueId().getElementLabel())) {
          log.warn("Found XbrlValue has empty id fields");
          return;
      }
      xbrlValueRepository.delete(xbrlValue);
  }

  @Override
  public void deleteAllByXbrlReport(XbrlReport xbrlReport) {
    // Removes every value whose key carries this report's id in one statement; executeUpdate
    // throws under JPA unless a transaction is active.
    entityManager.createQuery("delete from XbrlValue c where c.xbrlValueId.xbrlReportId = :r")
    .setParameter("r", xbrlReport.getId()).executeUpdate();
  }

  @Override
  public long count() {
      return xbrlValueRepository.count();
  }

  @Override
  public void updateUnitDecimalsPrecisionByDataType(DataType dataType, XbrlUnit xbrlUnit, Integer decimals, Integer precision) {
      // Touches every value of the given data type in every report; xbrlUnit is bound to the unit
      // id string, so a null xbrlUnit or unit id key throws before the update, and null decimals
      // or precision write nulls.
      entityManager.createQuery(
              "update XbrlValue " +
                      "set decimals = :decimals, " +
                      "precision = :precision, " +
                      "xbrlUnit = :xbrlUnit " +
                      "where dataType = :dataType")
              .setParameter("xbrlUnit", xbrlUnit.getXbrlUnitId().getUnitId())
              .setParameter("decimals", decimals)
              .setParameter("precision", precision)
              .setParameter("dataType", dataType)
              .executeUpdate();
  }

  @Override
  public XbrlValue findByIdForFootnote(String id) {
    // Null, empty or whitespace ids return null without querying the repository.
    if (StringUtils.isBlank(id)) {
      return null;
    }
    List<XbrlValue> valueList = xbrlValueRepository.findById(id);
    if (CollectionUtils.isEmpty(valueList)) {
      return null;
    } else {
      // Several facts can share one footnote id; each match's key is logged, and the first element
      // in the repository's result order is returned.
      if (valueList.size() > 1) {
        log.warn("Существует несколько фактов, имеющих id {} для связи с комментариями: ", id);
        for (XbrlValue xbrlValue : valueList) {
          XbrlValueId xbrlValueId = xbrlValue.getXbrlValueId();
          log.warn("Факт label - {}, contextId - {}, reportId - {}", xbrlValueId.getElementLabel(), xbrlValueId.getXbrlContextId(),
            xbrlValueId.getXbrlReportId());
        }
      }
    }
    return valueList.iterator().next();
  }

  @Override
  public List<XbrlValue> findAllByIdForFootnote(String id) {
    // No blank check here, unlike findByIdForFootnote; every match is returned.
    return xbrlValueRepository.findById(id);
  }

  @Override
  public List<XbrlValue> findByElementNameAndElementUriAndContextAndReportId(String elementName, String elementUri, String context, Long id) {
    return xbrlValueRepository.findByElementNameAndElementUriAndContextAndReportId(elementName, elementUri, context, id);
  }

  @Override
  public List<XbrlValue> findByContextIdHash(String contextidHash) {
    return xbrlValueRepository.findByContextIdHash(contextidHash);
  }

  @Override
  public List<XbrlValue> findByContextId(String contextId) {
    return xbrlValueRepository.findByXbrlValueIdXbrlContextId(contextId);
  }
  
  @Override
  public Long countByContextId(String contextId) {
    return xbrlValueRepository.countByXbrlValueIdXbrlContextId(contextId);

  }

  @Override
  public List<XbrlValueContextCounter> findValueCountGroupByXbrlContextId() {
    return xbrlValueRepository.findValueCountGroupByXbrlContextId();
  }

  @Override
  public XbrlValue findByGuid(String guid) {
    return xbrlValueRepository.findByGuid(guid);
  }

  @Override
  public void updateContextConnection(XbrlValue xbrlValue, String newContextId) {
    XbrlValueId xbrlValueId = xbrlValue.getXbrlValueId();
    // Captured before any change because it serves both as the row filter for the stored update
    // and to rebuild the old key for footnotes.
    String oldXbrlContextId = xbrlValueId.getXbrlContextId();
    xbrlValueRepository.updateContextConnection(newContextId,
            xbrlValueId.getElementLabel(),
            xbrlValueId.getXbrlReportId(),
            oldXbrlContextId);
    // Brings the passed object's key in line with the stored row after the repository update.
    xbrlValueId.setXbrlContextId(newContextId);
    // Footnote links are keyed by the value's id, as findByIdForFootnote shows, so moving is
    // skipped when that id is blank.
    if (StringUtils.isBlank(xbrlValue.getId())) {
      return;
    }
    // Rebuilds the pre-change element, report and context key so moveFootnotes can find footnotes
    // still attached to it.
    XbrlValueId oldXbrlValueId = new XbrlValueId(
      xbrlValueId.getElementLabel(),
      xbrlValueId.getXbrlReportId(),
      oldXbrlContextId
    );
    xbrlFootnoteCrudService.moveFootnotes(xbrlValue, oldXbrlValueId);

  }

  @Override
  public List<XbrlValueDTO> findAllByValue(String query) {
    // Starts with facts matching the query text, then for each enumeration member whose label
    // contains the query appends facts matching that member; nothing is deduplicated, so a fact
    // can appear more than once, and the repository list must be mutable for addAll.
    List<XbrlValueDTO> byValue = xbrlValueRepository.findAllByValue(query);
    enumerationService.getMembersByLabelContains(query)
      .forEach(member -> byValue.addAll(xbrlValueRepository.findAllByValue(member)));
    return byValue;
  }

  @Override
  public List<AspectDataWrapper> getAspectDataByXbrlValueDTO(List<XbrlValueDTO> xbrlValueDTOList) {

    List<AspectDataWrapper> aspectDataWrapperList = new ArrayList<>();

    xbrlValueDTOList.forEach(xbrlValueDTO -> {
      AspectDataWrapper aspectDataWrapper = new AspectDataWrapper();
      // Each DTO yields one wrapper whose aspect list is built in order: period, then concept
      // holding the element label, then one aspect per dimension parsed from the DTO's dimension
      // string; both role lookups below need this complete list.
      aspectDataWrapper.getAspectDataList().add(xbrlValueDTO.getPeriodDates().buildAspectData());
      AspectData conceptAspect = new AspectData();
      conceptAspect.setAspect("concept");
      conceptAspect.setAspectValue(xbrlValueDTO.getElementLabel());
      conceptAspect.setType(AspectType.CONCEPT);
      aspectDataWrapper.getAspectDataList().add(conceptAspect);
      if (StringUtils.isNotEmpty(xbrlValueDTO.getDimensions())) {
        List<XbrlContextDimension> dimensions = XbrlContextDimension.dimensionsFromString(xbrlValueDTO.getDimensions());
        aspectDataWrapper.getAspectDataList().addAll(
          dimensions.stream()
            .map(XbrlContextDimension::toAspectData)
            .collect(Collectors.toList()));
      }

      /* первая подходящая роль презентации/определения */
      aspectDataWrapper.setPresdefRoleSystemId(
        xbrlRoleService.getPdRoleMap().findRoles(aspectDataWrapper.getAspectDataList()).stream().findFirst().orElse(null));

      /* первая подходящая табличная роль */
      Optional<Set<String>> roles = Optional.ofNullable(xbrlRoleService.getTlbRoleMap().findRoles(aspectDataWrapper.getAspectDataList()));
      // A null role set leaves the table role unset; a returned set that is empty makes get()
      // throw NoSuchElementException.
      roles.ifPresent(strings -> aspectDataWrapper.setTableRoleSystemId(strings.stream().findFirst().get()));

      aspectDataWrapperList.add(aspectDataWrapper);
    });
    // Sorts by table role id in natural string order with wrappers lacking a table role last; the
    // sort is stable, so equal ids keep input order.
    return aspectDataWrapperList.stream()
      .sorted(Comparator.comparing(AspectDataWrapper::getTableRoleSystemId, Comparator.nullsLast(Comparator.naturalOrder())))
      .collect(Collectors.toList());
  }

  @Override
  public boolean isEmpty() {
    return !xbrlValueRepository.exists();
  }

  @Override
  public List<XbrlValue> findByElementName(String elementName) {
    return xbrlValueRepository.findByElementName(elementName);
  }

}
