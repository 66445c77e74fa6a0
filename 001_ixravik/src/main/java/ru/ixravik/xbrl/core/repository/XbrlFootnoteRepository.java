/*
 * Spring Data access to XbrlFootnote rows keyed by Long. Footnotes are looked up by content, by
 * string id, or by element label, report and context.
 */
package ru.ixravik.xbrl.core.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.xbrl_content.XbrlFootnote;

@Repository
public interface XbrlFootnoteRepository extends PagingAndSortingRepository<XbrlFootnote, Long>,
        JpaRepository<XbrlFootnote, Long> {

    List<XbrlFootnote> findAllByElementLabelAndXbrlReportIdAndContext(String elementLabel, Long xbrlReportId, String context);

    List<XbrlFootnote> findByContent(String content);

    /**
     * Takes a String rather than the inherited Long key. It is a derived query on the id property
     * and returns null when nothing matches.
     */
    XbrlFootnote findById(String id);

    /**
     * Returns a Boolean wrapper, unlike the primitive boolean of the next method.
     */
    Boolean existsByContent(String content);

    boolean existsByContentAndFootnoteFactId(String content, String footnoteFactId);
}
