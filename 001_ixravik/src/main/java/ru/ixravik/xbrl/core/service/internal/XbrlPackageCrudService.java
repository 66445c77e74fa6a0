/*
 * Contract for listing, finding, creating, updating and deleting XBRL packages. Lookups by id or
 * uid, update and delete declare NotFoundException for a package that does not exist.
 */
package ru.ixravik.xbrl.core.service.internal;

import java.util.List;

import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;

public interface XbrlPackageCrudService {
    public List<XbrlPackage> list();

    public XbrlPackage find(Long id) throws NotFoundException;

    public XbrlPackage findByUid(String uid) throws NotFoundException;

    public XbrlPackage create(XbrlPackage xbrlPackage);

    public XbrlPackage update(XbrlPackage xbrlPackage) throws NotFoundException;

    public void delete(Long id) throws NotFoundException;

    /**
     * The implementation returns null when there are no packages at all.
     */
    public XbrlPackage findLastXbrlPackage();

    public void deleteAll();
}
