/*
 * Declares how requisites are applied to XBRL packages: updating the current package's requisites,
 * creating a new package from requisites, and fast updates. The update and create operations
 * declare checked exceptions for file moves, access, lookup, saving, taxonomy, cancellation and
 * upload failures, and creation adds removal, existing-file and export failures.
 */
package ru.ixravik.delta.pped.service;

import ru.ixravik.delta.pped.model.XbrlPackageRequisites;
import ru.ixravik.xbrl.core.exception.AccessDeniedDirectoryException;
import ru.ixravik.xbrl.core.exception.CancelledException;
import ru.ixravik.xbrl.core.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.core.exception.MoveFileException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.RemoveFileException;
import ru.ixravik.xbrl.core.exception.SavePackageException;
import ru.ixravik.xbrl.core.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.core.exception.UploadException;
import ru.ixravik.xbrl.core.exception.XbrlExportException;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;

public interface XbrlPackageRequisitesService {
  XbrlPackage updateCurrentRequisites(XbrlPackageRequisites requisites)
      throws MoveFileException, AccessDeniedDirectoryException,
      NotFoundException, SavePackageException, TaxonomyNotFoundException,
      CancelledException, UploadException;

  XbrlPackage createPackage(XbrlPackageRequisites requisites, boolean compressPwE)
      throws RemoveFileException, MoveFileException,
      FileAlreadyExistsException, TaxonomyNotFoundException,
      CancelledException, UploadException, NotFoundException,
      XbrlExportException, AccessDeniedDirectoryException, SavePackageException;

  /**
   * The two overloads take either a package file name or a package object; neither declares
   * checked exceptions, and each returns only a boolean.
   */
  boolean fastUpdate(
      String packFileName,
      XbrlPackageRequisites requisites);

  boolean fastUpdate(
      XbrlPackage xbrlPackage,
      XbrlPackageRequisites requisites
  );
}
