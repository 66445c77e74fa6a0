/*
 * Operations that wipe the cache database, either wholly or in table groups; the partial clears
 * run under cacheTransactionManager.
 */
package ru.ixravik.xbrl.converter.service;

import org.springframework.transaction.annotation.Transactional;

public interface CacheManagementService {
    void clearCache();

    @Transactional("cacheTransactionManager")
    void clearXbrlRepresentationAndRoles();


    @Transactional("cacheTransactionManager")
    void clearXbrlRepresentation();

    @Transactional("cacheTransactionManager")
    void clearRoles();
}
