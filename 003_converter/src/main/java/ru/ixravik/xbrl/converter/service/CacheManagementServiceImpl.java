/*
 * Empties the cache database behind the cachePU persistence unit, either entirely or by fixed
 * groups of XBRL tables, and can also wipe the local XBRL file store. Each database method first
 * detaches all entities held by the entity manager, then runs native SQL. The full clear truncates
 * every PUBLIC table except the two process tables, restarts all sequences at 1 and saves an empty
 * namespace list. The truncating clears switch referential integrity off around their TRUNCATE
 * statements, while clearRoles deletes rows with it left on.
 */
package ru.ixravik.xbrl.converter.service;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.converter.config.ConfigProperties;
import ru.ixravik.xbrl.converter.utils.FileUtils;

@Service
public class CacheManagementServiceImpl implements CacheManagementService {

    private static final Logger log = LoggerFactory.getLogger(CacheManagementServiceImpl.class);

    /**
     * Bound to the cachePU persistence unit; every native statement in this class runs against it.
     */
    @PersistenceContext(unitName = "cachePU")
    private EntityManager entityManager;

    @Autowired
    private ConfigProperties configProperties;

    /**
     * Used only by clearCache, to save an empty namespace list after the wipe.
     */
    @Autowired
    private NamespacesService namespacesService;

    @Override
    @Transactional("cacheTransactionManager")
    public void clearCache() {
        log.info("Database clear started");
        Date start = new Date();

        // Detaches managed entities first, since native SQL bypasses the persistence context and
        // entities loaded earlier would otherwise stay cached over emptied tables.
        entityManager.clear();

        // With foreign keys unchecked, tables can be truncated in whatever order the catalogue
        // query returns them.
        entityManager.createNativeQuery("SET REFERENTIAL_INTEGRITY FALSE").executeUpdate();

        // IMPORT_PROCESS and PROCESS_INFO are left out so their rows outlive the clear; every
        // other table in the PUBLIC schema is truncated.
        List<String> tables = entityManager
                .createNativeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES  where TABLE_SCHEMA='PUBLIC' AND TABLE_NAME != 'IMPORT_PROCESS' AND TABLE_NAME != 'PROCESS_INFO' ")
                .getResultList();
        List<String> processedTables = new ArrayList<>();
        tables.stream().forEach(tableName -> {
            entityManager.createNativeQuery("TRUNCATE TABLE " + tableName).executeUpdate();
            processedTables.add(tableName);
        });
        log.info("Truncated tables: " + Arrays.toString(processedTables.toArray()));

        List<String> sequences = entityManager
                .createNativeQuery("SELECT SEQUENCE_NAME FROM INFORMATION_SCHEMA.SEQUENCES WHERE SEQUENCE_SCHEMA='PUBLIC'")
                .getResultList();
        List<String> processedSequences = new ArrayList<>();

        sequences.stream().forEach(seqName -> {
            // Restarting at 1 makes ids assigned after the clear begin again from 1, matching the
            // now empty tables.
            entityManager.createNativeQuery("ALTER SEQUENCE " + seqName + " RESTART WITH 1 ").executeUpdate();
            processedSequences.add(seqName);
        });
        log.info("Restarted sequences: " + Arrays.toString(processedSequences.toArray()));

        entityManager.createNativeQuery("SET REFERENTIAL_INTEGRITY TRUE").executeUpdate();

        namespacesService.save(new ArrayList<>());

        // Elapsed time is the difference of two epoch millisecond readings, e.g. 1500 minus 1200
        // gives 300 msec.
        log.info("Database cleaned in " + (new Date().getTime() - start.getTime()) + " msec");
    }

    /**
     * Not declared in the interface and not transactional, this touches only files: it resolves
     * the configured store path to an absolute one and acts only when that path is non-blank and
     * an existing directory.
     */
    public void clearInternalXbrlStorage(){
        Date start = new Date();
        String xbrlStorePath = FileUtils.relativePathToAbsolute(configProperties.getXbrlStorePath());
        if(!StringUtils.isBlank(xbrlStorePath) &&
                Files.isDirectory(Paths.get(xbrlStorePath))){
            System.out.println("CLEAN " + xbrlStorePath);
            // Removes each direct entry of the directory; File.delete leaves a non-empty
            // subdirectory in place.
            Arrays.stream((new File(xbrlStorePath)).listFiles()).forEach(File::delete);
            log.info("Local xbrl storage cleaned in " + (new Date().getTime() - start.getTime()) + " msec");
        }
    }
    @Override
    @Transactional("cacheTransactionManager")
    public void clearXbrlRepresentationAndRoles(){
        entityManager.clear();
        // Integrity is off before truncating, so the listed order need not follow foreign keys.
        entityManager.createNativeQuery("SET REFERENTIAL_INTEGRITY FALSE").executeUpdate();
        log.info("Truncate XBRL representation and roles started");
        Date start = new Date();

        entityManager.createNativeQuery("TRUNCATE TABLE ASPECTNODEMEMBER").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE FILTEROPENAXISVALUE").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE XBRLROLEDIMENSION").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE FILTEROPENAXIS").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE XBRLPDROLEPERIOD").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE XBRLROLEPERIOD").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE XBRLREPORTROLE").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE XBRLCONTEXT").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE XBRLUNIT").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE XBRLVALUE").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE XBRLVALUEROLE").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE XBRLFOOTNOTE").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE PRESENTATIONCONCEPT").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE XBRLFORMULA").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE OPENAXISVALIDATIONRULE").executeUpdate();

        entityManager.createNativeQuery("SET REFERENTIAL_INTEGRITY TRUE").executeUpdate();
        log.info("Truncate XBRL representation and roles completed in " + (new Date().getTime() - start.getTime()) + " msec");
    }

    @Override
    @Transactional("cacheTransactionManager")
    public void clearXbrlRepresentation(){
        entityManager.clear();
        entityManager.createNativeQuery("SET REFERENTIAL_INTEGRITY FALSE").executeUpdate();
        log.info("Truncate XBRL representation started");
        Date start = new Date();

        entityManager.createNativeQuery("TRUNCATE TABLE XBRLCONTEXT").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE XBRLUNIT").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE XBRLVALUE").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE XBRLVALUEROLE").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE XBRLFOOTNOTE").executeUpdate();

        entityManager.createNativeQuery("SET REFERENTIAL_INTEGRITY TRUE").executeUpdate();
        log.info("Truncate XBRL representation completed in " + (new Date().getTime() - start.getTime()) + " msec");
    }

    @Override
    @Transactional("cacheTransactionManager")
    public void clearRoles(){
        entityManager.clear();
        log.info("Truncate XBRL roles started");
        Date start = new Date();

        // Integrity stays on here, so each DELETE is checked against foreign keys and the
        // statement order matters wherever one table references another.
        entityManager.createNativeQuery("DELETE FROM ASPECTNODEMEMBER").executeUpdate();
        entityManager.createNativeQuery("DELETE FROM FILTEROPENAXISVALUE").executeUpdate();
        entityManager.createNativeQuery("DELETE FROM XBRLROLEDIMENSION").executeUpdate();
        entityManager.createNativeQuery("DELETE FROM FILTEROPENAXIS").executeUpdate();
        entityManager.createNativeQuery("DELETE FROM XBRLPDROLEPERIOD").executeUpdate();
        entityManager.createNativeQuery("DELETE FROM XBRLROLEPERIOD").executeUpdate();
        entityManager.createNativeQuery("DELETE FROM XBRLREPORTROLE").executeUpdate();
        entityManager.createNativeQuery("DELETE FROM XBRLFORMULA").executeUpdate();
        log.info("Truncate XBRL representation and roles completed in " + (new Date().getTime() - start.getTime()) + " msec");
    }
}
