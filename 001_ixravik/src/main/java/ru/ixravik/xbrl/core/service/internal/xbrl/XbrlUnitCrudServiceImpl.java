/*
 * Stores XBRL units through a Spring Data repository, plus one bulk JPQL delete through the entity
 * manager of the "cachePU" persistence unit. Lookups by key go through find, which logs and throws
 * NotFoundException when the key is absent. Update and delete call find first, so both fail on an
 * unknown key before storage is touched.
 */
package ru.ixravik.xbrl.core.service.internal.xbrl;

import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlUnitId;
import ru.ixravik.xbrl.core.repository.XbrlUnitRepository;

@Service
public class XbrlUnitCrudServiceImpl implements XbrlUnitCrudService {
    private static final Logger log = LoggerFactory.getLogger(XbrlUnitCrudServiceImpl.class);

    @Autowired
    private XbrlUnitRepository xbrlUnitRepository;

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

    @Override
    public XbrlUnit find(XbrlUnitId id) throws NotFoundException {
        return xbrlUnitRepository.findById(id)
                .orElseThrow(() -> {
                    // The log line carries the key's string form; the exception itself is created
                    // without a message.
                    log.error("Xbrl unit not found with id " + id);
                    return new NotFoundException();
                });
    }

    @Override
    public Optional<XbrlUnit> findSafe(XbrlUnitId id) throws NotFoundException {
        return xbrlUnitRepository.findById(id);
    }

    /**
     * Matching ignores case, and a single unit is expected per measure in a report.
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
     * Because find runs first, update never creates a unit; a unit with a new key must go through
     * create.
     */
    @Override
    public XbrlUnit update(XbrlUnit xbrlUnit) throws NotFoundException {
        //check id
        find(xbrlUnit.getXbrlUnitId());

        return xbrlUnitRepository.save(xbrlUnit);
    }

    @Override
    public void delete(XbrlUnitId id) throws NotFoundException {
        XbrlUnit xbrlUnit = find(id);
        xbrlUnitRepository.delete(xbrlUnit);
    }

    /**
     * Removes every unit of the report in one JPQL statement without loading them, so units
     * already held in the persistence context are not updated. executeUpdate needs an active
     * transaction, which the caller must supply since this method declares none. A null report
     * throws NullPointerException.
     */
    @Override
    public void deleteAllByXbrlReport(XbrlReport xbrlReport) {
        entityManager.createQuery("delete from XbrlUnit c where c.xbrlUnitId.xbrlReportId = :r")
                .setParameter("r", xbrlReport.getId())
                .executeUpdate();
    }

    @Override
    public long count() {
        return xbrlUnitRepository.count();
    }
}
