/*
 * Spring Data JPA repository for footnotes with a Long id. Spring derives every query here from
 * the method name, so renaming a method or an entity property that a name refers to changes or
 * breaks that query.
 */
package ru.ixravik.xbrl.converter.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlFootnote;

@Repository
public interface XbrlFootnoteRepository extends PagingAndSortingRepository<XbrlFootnote, Long>, JpaRepository<XbrlFootnote, Long> {
	/**
	 * All three arguments must match exactly, and the result is an empty list when no footnote
	 * belongs to that element, report and context.
	 */
	List<XbrlFootnote> findAllByElementLabelAndXbrlReportIdAndContext(String elementLabel, Long xbrlReportId, String context);

	List<XbrlFootnote> findByContent(final String content);

	XbrlFootnote findById(final String id);

	Boolean existsByContent(final String footnote);

	/**
	 * Returns true only when a footnote has this content and also points to this footnote fact id.
	 */
	boolean existsByContentAndFootnoteFactId(String content, String footnoteFactId);
}
