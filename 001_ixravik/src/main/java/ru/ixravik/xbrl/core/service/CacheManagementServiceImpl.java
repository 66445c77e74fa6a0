/*
 * Empties the cache database and the local XBRL file store, either wholly or by fixed groups of
 * tables. clearCache truncates every table in the PUBLIC schema except IMPORT_PROCESS and
 * PROCESS_INFO, then restarts the sequences. clearXbrlRepresentationAndRoles,
 * clearXbrlRepresentation and clearRoles each empty a hard-coded table list; the first covers the
 * tables of the other two plus PRESENTATIONCONCEPT and OPENAXISVALIDATIONRULE. The database
 * methods run in transactions of the "cacheTransactionManager" on the "cachePU" entity manager,
 * and each first detaches managed entities so that none are flushed back over emptied tables.
 * clearInternalXbrlStorage works on the file system only, using the storage path from the injected
 * properties.
 */
package ru.ixravik.xbrl.core.service;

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
import org.springframework.util.FileSystemUtils;

import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.xbrl.core.utils.FileUtils;

@Service
public class CacheManagementServiceImpl implements CacheManagementService {
    private static final Logger log = LoggerFactory.getLogger(CacheManagementServiceImpl.class);

    /**
     * Bound to the "cachePU" persistence unit, so every native statement in this class runs
     * against that unit's database.
     */
    @PersistenceContext(unitName = "cachePU")
    private EntityManager entityManager;

    /**
     * Set through the setter below and read only by clearInternalXbrlStorage, for the storage
     * path.
     */
    private PpedProperties ppedProperties;

    @Autowired
    private NamespacesService namespacesService;

    @Autowired
    public void setPpedProperties(PpedProperties ppedProperties) {
        this.ppedProperties = ppedProperties;
    }

    @Override
    @Transactional("cacheTransactionManager")
    public void clearCache() {
        log.info("Database clear started");
        Date start = new Date();
        // Detaches every managed entity, so nothing loaded earlier in the transaction is flushed
        // back into the truncated tables or served from the persistence context afterwards.
        entityManager.clear();
        // Foreign key checks are switched off so that each table can be truncated regardless of
        // which tables reference it, in whatever order the schema query returns them.
        entityManager.createNativeQuery("SET REFERENTIAL_INTEGRITY FALSE").executeUpdate();
        // Lists every table of the PUBLIC schema except the two process tables, which keep their
        // rows; for example, a schema with XBRLVALUE, XBRLUNIT and IMPORT_PROCESS yields only
        // XBRLVALUE and XBRLUNIT.
        List<String> tables = entityManager.createNativeQuery
                ("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES  where TABLE_SCHEMA='PUBLIC' " +
                        "AND TABLE_NAME != 'IMPORT_PROCESS' AND TABLE_NAME != 'PROCESS_INFO' ").getResultList();
        // Filled in step with the truncates, so the log line shows exactly what was emptied.
        List<String> processedTables = new ArrayList<>();
        tables.stream().forEach(tableName -> {
            entityManager.createNativeQuery("TRUNCATE TABLE " + tableName).executeUpdate();
            processedTables.add(tableName);
        });
        log.info("Truncated tables: " + Arrays.toString(processedTables.toArray()));

        // Sequences are reset so that ids of newly cached rows start again from 1 in the emptied
        // tables.
        List<String> sequences = entityManager.createNativeQuery("SELECT SEQUENCE_NAME " +
                "FROM INFORMATION_SCHEMA.SEQUENCES " +
                "WHERE SEQUENCE_SCHEMA='PUBLIC' AND SEQUENCE_NAME != 'HIBERNATE_SEQUENCE'").getResultList();
        List<String> processedSequences = new ArrayList<>();
        sequences.stream().forEach(seqName -> {
            // HIBERNATE_SEQUENCE is left out: ImportProcess takes its ids from it, and the kept
            // IMPORT_PROCESS rows would clash with ids restarted at 1.
            entityManager.createNativeQuery("ALTER SEQUENCE " + seqName + " RESTART WITH 1 ").executeUpdate();
            processedSequences.add(seqName);
        });
        log.info("Restarted sequences: " + Arrays.toString(processedSequences.toArray()));
        // Checks resume only once every table is empty, so no remaining row can violate them.
        entityManager.createNativeQuery("SET REFERENTIAL_INTEGRITY TRUE").executeUpdate();
        // Runs after the truncation, with an empty list, inside the same transaction.
        namespacesService.save(new ArrayList<>());
        // Elapsed time is the difference of the two millisecond clocks; for example, a start at
        // 1000 and an end at 1350 log "350 msec".
        log.info("Database cleaned in " + (new Date().getTime() - start.getTime()) + " msec");
    }

    /**
     * Not transactional and touches no database; it deletes file system content only.
     */
    public void clearInternalXbrlStorage() {
        Date start = new Date();

        String xbrlStorePath = FileUtils.relativePathToAbsolute(ppedProperties.getStorage().getXbrlStorage());
        // When the path is blank or does not name an existing directory, nothing is deleted and
        // nothing is logged.
        if (!StringUtils.isBlank(xbrlStorePath)) {
            if (Files.isDirectory(Paths.get(xbrlStorePath))) {
                System.out.println("CLEAN " + xbrlStorePath);
                // Each top-level entry is deleted recursively while the storage directory itself
                // stays, so later writes can reuse the same path.
                Arrays.stream(new File(xbrlStorePath).listFiles())
                        .forEach(FileSystemUtils::deleteRecursively);
                log.info("Local xbrl storage cleaned in " + (new Date().getTime() - start.getTime()) + " msec");
            }
        }
    }

    @Override
    @Transactional("cacheTransactionManager")
    public void clearXbrlRepresentationAndRoles() {
        // Same detach-then-disable sequence as clearCache, so the hard-coded tables below can be
        // truncated in any order.
        entityManager.clear();
        entityManager.createNativeQuery("SET REFERENTIAL_INTEGRITY FALSE").executeUpdate();
        log.info("Truncate XBRL representation and roles started");
        Date start = new Date();
        // Role tables first: these nine, plus XBRLFORMULA below, are the tables clearRoles deletes
        // from.
        entityManager.createNativeQuery("TRUNCATE TABLE ASPECTNODEMEMBER").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE FILTEROPENAXISVALUE").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE XBRLROLEDIMENSION").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE FILTEROPENAXIS").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE XBRLPDROLEPERIOD").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE XBRLROLEPERIOD").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE DEFAULTVALUESCONTROLS").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE XBRLFACTVARIABLE").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE XBRLREPORTROLE").executeUpdate();

        // These five are the tables clearXbrlRepresentation truncates.
        entityManager.createNativeQuery("TRUNCATE TABLE XBRLCONTEXT").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE XBRLUNIT").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE XBRLVALUE").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE XBRLVALUEROLE").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE XBRLFOOTNOTE").executeUpdate();

        // Within this class, PRESENTATIONCONCEPT and OPENAXISVALIDATIONRULE are emptied only here
        // and by clearCache.
        entityManager.createNativeQuery("TRUNCATE TABLE PRESENTATIONCONCEPT").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE XBRLFORMULA").executeUpdate();
        entityManager.createNativeQuery("TRUNCATE TABLE OPENAXISVALIDATIONRULE").executeUpdate();
        entityManager.createNativeQuery("SET REFERENTIAL_INTEGRITY TRUE").executeUpdate();
        log.info("Truncate XBRL representation and roles completed in "
                            + (new Date().getTime() - start.getTime()) + " msec");
    }

    @Override
    @Transactional("cacheTransactionManager")
    public void clearXbrlRepresentation() {
        // Detaches entities and lifts foreign key checks so that these five tables can be
        // truncated while the role tables keep their rows.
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
        log.info("Truncate XBRL representation completed in "
                + (new Date().getTime() - start.getTime()) + " msec");
    }

    @Override
    @Transactional("cacheTransactionManager")
    public void clearRoles() {
        // Unlike the other two clears, this uses DELETE with foreign key checks left on, so the
        // statements run in the listed order. If a constraint links two of these tables, the
        // referencing one has to be cleared first.
        entityManager.clear();
        log.info("Truncate XBRL roles started");
        Date start = new Date();
        entityManager.createNativeQuery("DELETE FROM ASPECTNODEMEMBER").executeUpdate();

        entityManager.createNativeQuery("DELETE FROM FILTEROPENAXISVALUE").executeUpdate();
        entityManager.createNativeQuery("DELETE FROM XBRLROLEDIMENSION").executeUpdate();
        entityManager.createNativeQuery("DELETE FROM FILTEROPENAXIS").executeUpdate();
        entityManager.createNativeQuery("DELETE FROM XBRLPDROLEPERIOD").executeUpdate();
        entityManager.createNativeQuery("DELETE FROM XBRLROLEPERIOD").executeUpdate();
        entityManager.createNativeQuery("DELETE FROM XBRLFORMULA").executeUpdate();
        entityManager.createNativeQuery("DELETE FROM DEFAULTVALUESCONTROLS").executeUpdate();

        entityManager.createNativeQuery("DELETE FROM XBRLFACTVARIABLE").executeUpdate();
        entityManager.createNativeQuery("DELETE FROM XBRLREPORTROLE").executeUpdate();
        log.info("Truncate XBRL representation and roles completed in "
                + (new Date().getTime() - start.getTime()) + " msec");
    }
}
