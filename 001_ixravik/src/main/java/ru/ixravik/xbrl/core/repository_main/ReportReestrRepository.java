/*
 * Report registry repository whose lookups list entries newest first by lastChanges.
 */
package ru.ixravik.xbrl.core.repository_main;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model_main.ReportReestrEntry;

@Repository
public interface ReportReestrRepository extends JpaRepository<ReportReestrEntry, Integer> {

    List<ReportReestrEntry> findByPackageFileNameOrderByLastChangesDesc(String fileName);
    /**
     * Matches by suffix, so "x.xsd" finds an entry whose path is "a/b/x.xsd".
     */
    List<ReportReestrEntry> findByXsdPathEndsWithOrderByLastChangesDesc(String xsdPath);
    List<ReportReestrEntry> findByXsdPathOrderByLastChangesDesc(String xsdPath);
}
