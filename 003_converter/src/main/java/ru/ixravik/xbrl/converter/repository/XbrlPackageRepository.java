/*
 * Repository for uploaded packages with a Long id, adding one lookup to the inherited CRUD and JPA
 * operations.
 */
package ru.ixravik.xbrl.converter.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;

@Repository
public interface XbrlPackageRepository extends CrudRepository<XbrlPackage, Long>, JpaRepository<XbrlPackage, Long> {
	/**
	 * Sorts by upload time, newest first, and keeps the first row, so it returns the latest
	 * upload, or null when no package is stored.
	 */
	XbrlPackage findFirstByOrderByUploadTimeDesc();
}
