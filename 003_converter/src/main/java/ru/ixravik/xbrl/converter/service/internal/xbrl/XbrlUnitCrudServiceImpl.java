/*
 * Provides create, read, update and delete for XBRL units through a Spring Data repository, plus a
 * bulk delete of a report's units through the entity manager of the "cachePU" persistence unit.
 * find logs and throws NotFoundException when a unit is absent, and update and delete call it
 * first so they fail the same way. findSafe returns null instead.
 */
package ru.ixravik.xbrl.converter.service.internal.xbrl;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlUnitId;
import ru.ixravik.xbrl.converter.repository.XbrlUnitRepository;

@Service
public class XbrlUnitCrudServiceImpl implements XbrlUnitCrudService {

    private static final Logger log = LoggerFactory.getLogger(XbrlUnitCrudServiceImpl.class);

    @Autowired
    private XbrlUnitRepository xbrlUnitRepository;

    /**
     * Bound to the "cachePU" persistence unit; used only by deleteAllByXbrlReport.
     */
    @PersistenceContext(unitName = "cachePU")
    private EntityManager entityManager;

    @Override
    public List<XbrlUnit> list() {
        return xbrlUnitRepository.findAll();
    }

    @Override
    public Slice<XbrlUnit> list(Pageable pageable) {
        return xbrlUnitRepository.findAll(pageable);
    }

    /**
     * Найти хбрл юнит по ид
     * @param id  - ид юнита
     * @return Юнит или исключение об ошибке
     */
    @Override
    public XbrlUnit find(XbrlUnitId id) throws NotFoundException {
        XbrlUnit xbrlUnit = xbrlUnitRepository.findById(id).orElse(null);
        if (xbrlUnit == null) {
            log.error("Xbrl unit not found with id " + id);
            throw new NotFoundException();
        }
        return xbrlUnit;
    }

    /**
     * Same lookup as find, but an absent unit gives null rather than an exception.
     */
    @Override
    public XbrlUnit findSafe(XbrlUnitId id) throws NotFoundException {
        XbrlUnit xbrlUnit = xbrlUnitRepository.findById(id).orElse(null);
        return xbrlUnit;
    }

    /**
     * The measure is compared ignoring case, within one report's units; a single unit is expected
     * per measure and report.
     */
    @Override
    public XbrlUnit findByMeasure(String measure, Long xbrlReportId) {
        return xbrlUnitRepository.findOneByMeasureIgnoreCaseAndXbrlUnitIdXbrlReportId(measure, xbrlReportId);
    }

    @Override
    public XbrlUnit create(XbrlUnit xbrlUnit) {
        return xbrlUnitRepository.save(xbrlUnit);
    }

    /**
     * The existence check runs first, so an unknown id throws NotFoundException instead of saving
     * a new unit.
     */
    @Override
    public XbrlUnit update(XbrlUnit xbrlUnit) throws NotFoundException {
        find(xbrlUnit.getXbrlUnitId());
        return xbrlUnitRepository.save(xbrlUnit);
    }

    @Override
    public void delete(XbrlUnitId id) throws NotFoundException {
        XbrlUnit xbrlUnit = find(id);
        xbrlUnitRepository.delete(xbrlUnit);
    }

    @Override
    public void deleteAllByXbrlReport(XbrlReport xbrlReport) {
        // One JPQL statement deletes every unit with the report's id. Under JPA this bypasses the
        // persistence context, so units already loaded stay in it. executeUpdate needs an active
        // transaction, which this method does not open itself.
        entityManager.createQuery("delete from XbrlUnit c where c.xbrlUnitId.xbrlReportId = :r").setParameter("r", xbrlReport.getId()).executeUpdate();
    }

    @Override
    public long count() {
        return xbrlUnitRepository.count();
    }
}
