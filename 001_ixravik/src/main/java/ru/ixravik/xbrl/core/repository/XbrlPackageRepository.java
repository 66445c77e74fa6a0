/*
 * Spring Data access to uploaded XbrlPackage records, including the most recent upload.
 */
package ru.ixravik.xbrl.core.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;

@Repository
public interface XbrlPackageRepository extends CrudRepository<XbrlPackage, Long>,
        JpaRepository<XbrlPackage, Long> {
    /**
     * Sorts by upload time descending and takes the first row, giving the newest package, or null
     * when none exist.
     */
    XbrlPackage findFirstByOrderByUploadTimeDesc();
    XbrlPackage findByUid(String uid);
}
