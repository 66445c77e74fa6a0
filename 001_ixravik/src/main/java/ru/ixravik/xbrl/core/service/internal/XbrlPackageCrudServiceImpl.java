/*
 * Spring service implementing the package contract over XbrlPackageRepository. Lookups by id and
 * uid turn an absent package into NotFoundException. delete goes through find, so a missing id
 * throws before anything is removed. findLastXbrlPackage picks the package with the latest upload
 * time and calls initAllLazy on it before returning.
 */
package ru.ixravik.xbrl.core.service.internal;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.repository.XbrlPackageRepository;

@Service
public class XbrlPackageCrudServiceImpl implements XbrlPackageCrudService {
    private static final Logger log = LoggerFactory.getLogger(XbrlPackageCrudServiceImpl.class);
    @Autowired
    private XbrlPackageRepository xbrlPackageRepository;

    @Override
    public List<XbrlPackage> list() {
        return xbrlPackageRepository.findAll();
    }

    @Override
    public XbrlPackage find(Long id) throws NotFoundException {
        // Only this id lookup logs the miss before throwing; findByUid throws without logging.
        return xbrlPackageRepository.findById(id).orElseThrow(() -> {
            log.error("Package not found with id " + id);
            return new NotFoundException();
        });
    }

    @Override
    public XbrlPackage findByUid(String uid) throws NotFoundException {
        // The repository returns null rather than an Optional for an unknown uid, hence the
        // explicit null check.
        XbrlPackage xbrlPackage = xbrlPackageRepository.findByUid(uid);
        if (xbrlPackage == null) {
            throw new NotFoundException();
        }
        return xbrlPackage;
    }

    @Override
    public XbrlPackage create(XbrlPackage xbrlPackage) {
        return xbrlPackageRepository.save(xbrlPackage);
    }

    @Override
    public XbrlPackage update(XbrlPackage xbrlPackage) throws NotFoundException {
        // No lookup precedes the save, so this body itself never raises NotFoundException.
        return xbrlPackageRepository.save(xbrlPackage);
    }

    @Override
    public void delete(Long id) throws NotFoundException {
        XbrlPackage existingXbrlPackage = find(id);

        xbrlPackageRepository.delete(existingXbrlPackage);
    }

    @Override
    public XbrlPackage findLastXbrlPackage() {
        // Ordering by upload time descending and taking the first row yields the newest package,
        // or null when the table is empty.
        XbrlPackage xbrlPackage = xbrlPackageRepository.findFirstByOrderByUploadTimeDesc();
        if (xbrlPackage!= null) {
            // Guarded by the null check, since an empty table leaves nothing to initialise.
            xbrlPackage.initAllLazy();
        }

        return xbrlPackage;
    }

    @Override
    public void deleteAll() {
        // Removes every package at once, with no per-id lookup or logging.
        xbrlPackageRepository.deleteAll();
    }
}
