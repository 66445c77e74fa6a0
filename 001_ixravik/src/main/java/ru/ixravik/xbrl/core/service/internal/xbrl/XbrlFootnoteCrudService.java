/*
 * Declares footnote storage and the links between footnotes and facts (XbrlValue). It covers plain
 * listing and creation, package-scoped create, edit and delete, fact-link editing, and checks on
 * whether content or links exist. Only deleteFound is annotated for a transaction.
 */
package ru.ixravik.xbrl.core.service.internal.xbrl;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model.web.rest.AspectDataWrapper;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValueId;

/**
 * Footnotes are created, edited and deleted within an XbrlPackage and addressed by footnote id.
 */
public interface XbrlFootnoteCrudService {

    Slice<XbrlFootnote> list(Pageable pageable);

    XbrlFootnote create(XbrlFootnote xbrlFootnote);

    List<XbrlFootnote> listByXbrlValue (XbrlValue xbrlValue);

    List<XbrlFootnote> list();

    XbrlFootnote createNew(String content, XbrlPackage xbrlPackage);

    XbrlFootnote edit(XbrlFootnote xbrlFootnote, XbrlPackage xbrlPackage);

    void delete(String xbrlFootnoteId, XbrlPackage xbrlPackage);

    void delete(List<String> xbrlFootnoteIds, XbrlPackage xbrlPackage);

    /**
     * The transaction for removing an already-loaded list is bound to "cacheTransactionManager",
     * the manager named in the annotation.
     */
    @Transactional("cacheTransactionManager")
    void deleteFound(List<XbrlFootnote> xbrlFootnoteList);

    List<XbrlFootnote> editFootnoteFactLinkList(XbrlValue xbrlValue, List<XbrlFootnote> footnotes);

    void fillFootnoteByXbrlValue(XbrlFootnote xbrlFootnote, XbrlValue xbrlValue);

    /**
     * The create flag is passed through to the implementation, which decides how the link is made
     * or edited.
     */
    XbrlFootnote editFootnoteFactLink(XbrlValue xbrlValue, XbrlFootnote xbrlFootnote, boolean create);

    Boolean isFootnoteContentExists(String content);

    boolean isFootnoteFactLinkExists(String content, String footnoteFactId);

    List<AspectDataWrapper> getAspectData(String footnoteContent);

    /**
     * Takes the fact's previous XbrlValueId together with the XbrlValue, so footnotes can be
     * handled under both the old and the new identity.
     */
    void moveFootnotes(XbrlValue xbrlValue, XbrlValueId oldXbrlValueId);
}
