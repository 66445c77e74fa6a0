package ru.ixravik.xbrl.core.service;

import org.springframework.transaction.annotation.Transactional;

/**
 * Clearing parts of the cache runs in the cache transaction manager. clearCache declares no
 * transaction here.
 */
public interface CacheManagementService {
    /**
     * Clear all cache data
     */
    void clearCache();

    /**
     * Clear current representation and roles
     */
    @Transactional("cacheTransactionManager")
    void clearXbrlRepresentationAndRoles();

    /**
     * Clear current representation data
     */
    @Transactional("cacheTransactionManager")
    void clearXbrlRepresentation();

    /**
     * Clear roles data
     */
    @Transactional("cacheTransactionManager")
    void clearRoles();

}
