/*
 * Stores and maintains footnote rows for an XBRL report and their links to fact values. A row is
 * tied to a fact by copying the fact's key fields (context, label, report) and its id into the
 * row, and lookups for a fact match on those key fields. Unlinking clears those fields, or deletes
 * the row when the same text is held by another row, so one row with the text always remains.
 * Editing and deleting a footnote act on every row that shares its text. New links take the next
 * sequence number "n.0" after the highest one on the fact's rows.
 */
package ru.ixravik.xbrl.core.service.internal.xbrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model.tableLinkBase.XbrlValueDTO;
import ru.ixravik.xbrl.core.model.web.rest.AspectDataWrapper;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValueId;
import ru.ixravik.xbrl.core.repository.XbrlFootnoteRepository;
import ru.ixravik.xbrl.core.repository.XbrlValueRepository;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionService;

@Service
public class XbrlFootnoteCrudServiceImpl implements XbrlFootnoteCrudService {
    private static final Logger log = LoggerFactory.getLogger(XbrlFootnoteCrudServiceImpl.class);

    @Autowired
    private XbrlFootnoteRepository xbrlFootnoteRepository;

    /**
     * Persists changes to a fact's id: it is set when a first link needs one and cleared when the
     * last link goes. It also turns value DTOs into aspect data.
     */
    @Autowired
    private XbrlValueCrudService xbrlValueCrudService;

    @Autowired
    private XbrlValueRepository xbrlValueRepository;

    @Autowired
    @Lazy
    private PresentationDefinitionService presentationDefinitionService;

    @Override
    public Slice<XbrlFootnote> list(Pageable pageable) {
        return xbrlFootnoteRepository.findAll(pageable);
    }

    /**
     * Saves the row as given, with none of the trimming or duplicate checks that createNew
     * applies.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public XbrlFootnote create(XbrlFootnote xbrlFootnote) {
        return xbrlFootnoteRepository.save(xbrlFootnote);
    }

    /**
     * A null value yields an empty list; otherwise rows are matched on the value's key, as in
     * listByXbrlValueId.
     */
    @Override
    public List<XbrlFootnote> listByXbrlValue(XbrlValue xbrlValue) {
        if (xbrlValue == null) {
            return Collections.emptyList();
        }
        return listByXbrlValueId(xbrlValue.getXbrlValueId());
    }

    @Override
    public List<XbrlFootnote> list() {
        return xbrlFootnoteRepository.findAll();
    }

    /**
     * Returns the stored row whenever one already holds the same trimmed text, so " Note " and
     * "Note" give back one row; with several matches the repository's first one wins. A new row
     * gets a random id prefixed with "a", the report's id and language "ru", but no fact link or
     * sequence number. A null package, a package without a report, or blank text returns null.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public XbrlFootnote createNew(String footnoteContent, XbrlPackage xbrlPackage) {
        if (xbrlPackage == null ||
                xbrlPackage.getXbrlReport() == null ||
                StringUtils.isBlank(footnoteContent)) {
            return null;
        }
        footnoteContent = StringUtils.trim(footnoteContent);
        List<XbrlFootnote> persistFootnoteList = xbrlFootnoteRepository.findByContent(footnoteContent);

        if (persistFootnoteList != null && persistFootnoteList.size() > 0) {
            return persistFootnoteList.iterator().next();
        }

        XbrlFootnote xbrlFootnote = new XbrlFootnote();
        xbrlFootnote.setId("a" + UUID.randomUUID().toString());
        xbrlFootnote.setContent(footnoteContent);
        xbrlFootnote.setXbrlReportId(xbrlPackage.getXbrlReport().getId());
        xbrlFootnote.setLanguage("ru");

        return xbrlFootnoteRepository.save(xbrlFootnote);
    }

    /**
     * Finds the row by id, then rewrites the text of every row holding that row's current text, so
     * all facts showing the footnote change together; the new text is saved untrimmed. Returns
     * null when the package, its report, the footnote or its id is missing, or the id is unknown;
     * otherwise returns the reloaded row.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public XbrlFootnote edit(XbrlFootnote xbrlFootnote, XbrlPackage xbrlPackage) {
        if (xbrlPackage == null ||
                xbrlPackage.getXbrlReport() == null ||
                xbrlFootnote == null ||
                StringUtils.isBlank(xbrlFootnote.getId())) {
            return null;
        }
        XbrlFootnote persistXbrlFootnote = xbrlFootnoteRepository.findById(xbrlFootnote.getId());
        if (persistXbrlFootnote == null) {
            return null;
        }
        String content = persistXbrlFootnote.getContent();
        List<XbrlFootnote> persistFootnoteList = xbrlFootnoteRepository.findByContent(content);

        if (CollectionUtils.isEmpty(persistFootnoteList)) {
            return null;
        }
        for (XbrlFootnote footnote : persistFootnoteList) {
            footnote.setContent(xbrlFootnote.getContent());
            xbrlFootnoteRepository.save(footnote);
        }
        return xbrlFootnoteRepository.findById(xbrlFootnote.getId());
    }

    /**
     * Removes the row together with every other row holding the same text, including rows linked
     * to other facts; the package is only checked for presence and a report and does not narrow
     * the deletion. Missing inputs or an unknown id do nothing.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public void delete(String xbrlFootnoteId, XbrlPackage xbrlPackage) {
        if (xbrlPackage == null ||
                xbrlPackage.getXbrlReport() == null ||
                StringUtils.isBlank(xbrlFootnoteId)) {
            return;
        }

        XbrlFootnote persistXbrlFootnote = xbrlFootnoteRepository.findById(xbrlFootnoteId);
        if (persistXbrlFootnote == null) {
            return;
        }
        String content = persistXbrlFootnote.getContent();
        List<XbrlFootnote> persistFootnoteList = xbrlFootnoteRepository.findByContent(content);

        if (CollectionUtils.isEmpty(persistFootnoteList)) {
            return;
        }

        xbrlFootnoteRepository.deleteAll(persistFootnoteList);
    }

    /**
     * Each id goes through the single-id delete in turn; once a text's rows are gone, a later id
     * with that text finds no row and is skipped. A null list throws NullPointerException.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public void delete(List<String> xbrlFootnoteIds, XbrlPackage xbrlPackage) {
        for (String footnoteId : xbrlFootnoteIds) {
            this.delete(footnoteId, xbrlPackage);
        }
    }

    /**
     * Deletes exactly the given rows, with no spread to other rows of the same text; null or empty
     * does nothing.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public void deleteFound(List<XbrlFootnote> xbrlFootnoteList) {
        if (CollectionUtils.isEmpty(xbrlFootnoteList)) {
            return;
        }
        xbrlFootnoteRepository.deleteAll(xbrlFootnoteList);
    }

    /**
     * Makes the fact's linked texts match the given list, comparing trimmed texts and ignoring
     * blank entries. Example: the fact holds A (1.0) and B (2.0) and the list is B, C; B is taken
     * off the pending list, C is saved as a linked row numbered 3.0, and A, left pending, is
     * unlinked in the last loop. A null value returns an empty list; otherwise the result is null.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public List<XbrlFootnote> editFootnoteFactLinkList(XbrlValue xbrlValue, List<XbrlFootnote> xbrlFootnoteList) {
        if (xbrlValue == null) {
            return Collections.emptyList();
        }
        List<XbrlFootnote> persistFootnoteList = listByXbrlValue(xbrlValue);
        List<String> footnoteContentList = new ArrayList<>();
        // Numbering continues after the highest stored number, so a gap left by an unlinked row is
        // not refilled.
        int order = maxFootnoteNo(persistFootnoteList);
        for (XbrlFootnote currentPersistXbrlFootnote : persistFootnoteList) {
            if (currentPersistXbrlFootnote != null && !StringUtils.isBlank(currentPersistXbrlFootnote.getContent())) {
                footnoteContentList.add(currentPersistXbrlFootnote.getContent());
            }
        }
        for (XbrlFootnote xbrlFootnote : xbrlFootnoteList) {
            String content = StringUtils.trim(xbrlFootnote.getContent());
            if (StringUtils.isBlank(content)) {
                continue;
            }
            if (!CollectionUtils.contains(footnoteContentList.iterator(), content)) {
                XbrlFootnote newXbrlFootnote = new XbrlFootnote();
                newXbrlFootnote.setId("a" + UUID.randomUUID().toString());
                newXbrlFootnote.setContent(content);
                newXbrlFootnote.setLanguage("ru");
                // The first call saves a generated id on the fact; later new rows in this loop get
                // the same id because it is then set.
                newXbrlFootnote.setFootnoteFactId(ensureFactId(xbrlValue));
                newXbrlFootnote.setFootnoteNo(++order + ".0");
                newXbrlFootnote.setXbrlReportId(xbrlValue.getXbrlValueId().getXbrlReportId());
                fillFootnoteByXbrlValue(newXbrlFootnote, xbrlValue);
                xbrlFootnoteRepository.save(newXbrlFootnote);
            } else {
                // remove drops one occurrence, so with two stored rows of one text and that text
                // once in the input, one row is kept and the other is unlinked below.
                footnoteContentList.remove(content);
            }
        }
        // what remains in footnoteContentList is no longer linked to the fact
        for (XbrlFootnote oldXbrlFootnote : persistFootnoteList) {
            String oldXbrlFootnoteContent = oldXbrlFootnote.getContent();
            if (!CollectionUtils.contains(footnoteContentList.iterator(), oldXbrlFootnoteContent)) {
                continue;
            }

            // Taking the text off the list first means each leftover occurrence unlinks exactly
            // one stored row.
            footnoteContentList.remove(oldXbrlFootnoteContent);

            List<XbrlFootnote> footnoteList = xbrlFootnoteRepository.findByContent(oldXbrlFootnoteContent);

            if (CollectionUtils.isEmpty(footnoteList)) {
                continue;
            }

            // The count includes this row, so more than one means the text survives in another row
            // and this one can go. Otherwise the fact fields are cleared so the text stays as an
            // unlinked row, which no longer matches a lookup on the fact's label and context.
            if (footnoteList.size() > 1) {
                xbrlFootnoteRepository.delete(oldXbrlFootnote);
            } else {
                oldXbrlFootnote.setFootnoteFactId(null);
                oldXbrlFootnote.setElementLabel(null);
                oldXbrlFootnote.setElementName(null);
                oldXbrlFootnote.setElementUri(null);
                oldXbrlFootnote.setContext(null);
                oldXbrlFootnote.setUnit(null);
                oldXbrlFootnote.setValue(null);
                xbrlFootnoteRepository.save(oldXbrlFootnote);
            }
        }
        return null;
    }

    /**
     * With connected true, adds one linked row for the text unless the fact already has one with
     * the same trimmed text, numbering it after the highest number. With false, unlinks every fact
     * row holding that text and clears the fact's id once no row remains. Both paths return null,
     * as does a null footnote.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public XbrlFootnote editFootnoteFactLink(XbrlValue xbrlValue, XbrlFootnote xbrlFootnote, boolean connected) {
        if (xbrlFootnote == null) {
            return null;
        }
        if (connected) {
            // The id is ensured before the duplicate check, so even a call that ends as a no-op
            // can save a generated id on the fact.
            String footnoteId = ensureFactId(xbrlValue);
            List<XbrlFootnote> footnoteList = listByXbrlValue(xbrlValue);
            for (XbrlFootnote footnote : footnoteList) {
                if (footnote == null) {
                    continue;
                }
                if (StringUtils.equals(
                        StringUtils.trim(footnote.getContent()),
                        StringUtils.trim(xbrlFootnote.getContent()))) {
                    return null;
                }
            }
            int order = maxFootnoteNo(footnoteList);
            XbrlFootnote newXbrlFootnote = new XbrlFootnote();
            newXbrlFootnote.setId("a" + UUID.randomUUID().toString());
            newXbrlFootnote.setFootnoteFactId(footnoteId);
            newXbrlFootnote.setContent(StringUtils.trim(xbrlFootnote.getContent()));
            newXbrlFootnote.setLanguage("ru");
            newXbrlFootnote.setXbrlReportId(xbrlValue.getXbrlValueId().getXbrlReportId());
            newXbrlFootnote.setFootnoteNo(++order + ".0");
            fillFootnoteByXbrlValue(newXbrlFootnote, xbrlValue);
            xbrlFootnoteRepository.save(newXbrlFootnote);
        } else {
            List<XbrlFootnote> footnoteList = listByXbrlValue(xbrlValue);

            // A fact without linked rows keeps no footnote id; saving it with a null id lets
            // ensureFactId generate a fresh one on the next link.
            if (CollectionUtils.isEmpty(footnoteList)) {
                xbrlValue.setId(null);
                xbrlValueCrudService.update(xbrlValue);
                return null;
            }

            for (XbrlFootnote footnote : footnoteList) {
                if (footnote == null) {
                    continue;
                }

                String trimmedContent = StringUtils.trim(footnote.getContent());

                if (StringUtils.equals(
                        trimmedContent,
                        StringUtils.trim(xbrlFootnote.getContent()))) {
                    // All rows with this text count, on any fact or unlinked, and the matched row
                    // is one of them.
                    List<XbrlFootnote> footnoteContentList = xbrlFootnoteRepository.findByContent(trimmedContent);

                    if (footnoteContentList.size() > 1) {  //если данный тест встречается в других ячейках
                        xbrlFootnoteRepository.delete(footnote);
                    } else {
                        footnote.setFootnoteFactId(null);
                        footnote.setElementLabel(null);
                        footnote.setElementName(null);
                        footnote.setElementUri(null);
                        footnote.setContext(null);
                        footnote.setUnit(null);
                        footnote.setValue(null);
                        xbrlFootnoteRepository.save(footnote);
                    }
                }
            }

            // The re-read no longer sees unlinked or deleted rows, so an empty result means the
            // last link was just removed.
            List<XbrlFootnote> checkFootnoteList = listByXbrlValue(xbrlValue);

            if (CollectionUtils.isEmpty(checkFootnoteList)) {
                xbrlValue.setId(null);
                xbrlValueCrudService.update(xbrlValue);
            }
        }
        return null;
    }

    /**
     * Copies the fact's element name, URI, value and unit, plus context and label from its key;
     * report id and footnote fact id are left for the caller. Null arguments do nothing, but the
     * value's key must not be null.
     */
    @Override
    public void fillFootnoteByXbrlValue(XbrlFootnote xbrlFootnote, XbrlValue xbrlValue) {
        if (xbrlFootnote == null || xbrlValue == null) {
            return;
        }
        xbrlFootnote.setElementName(xbrlValue.getElementName());
        xbrlFootnote.setElementUri(xbrlValue.getElementUri());
        xbrlFootnote.setContext(xbrlValue.getXbrlValueId().getXbrlContextId());
        xbrlFootnote.setValue(xbrlValue.getValue());
        xbrlFootnote.setUnit(xbrlValue.getXbrlUnit());
        xbrlFootnote.setElementLabel(xbrlValue.getXbrlValueId().getElementLabel());
    }

    @Override
    public Boolean isFootnoteContentExists(String content) {
        return xbrlFootnoteRepository.existsByContent(content);
    }

    @Override
    public boolean isFootnoteFactLinkExists(String content, String footnoteFactId) {
        return xbrlFootnoteRepository.existsByContentAndFootnoteFactId(content, footnoteFactId);
    }

    /**
     * For every row with exactly this text that has context, label and element name set, collects
     * the value DTOs found by those three, then has the value service build aspect data. Unlinked
     * rows, whose fields were cleared, add nothing; a text linked to two facts yields DTOs for
     * both.
     */
    @Override
    public List<AspectDataWrapper> getAspectData(String footnoteContent) {
        List<XbrlFootnote> footnoteList = xbrlFootnoteRepository.findByContent(footnoteContent);
        List<XbrlValueDTO> xbrlValueDTOList = new ArrayList<>();
        footnoteList
                .stream()
                .filter(xbrlFootnote ->
                        xbrlFootnote.getContext() != null &&
                                xbrlFootnote.getElementLabel() != null &&
                                xbrlFootnote.getElementName() != null)
                .forEach(xbrlFootnote ->
                        xbrlValueDTOList.addAll(xbrlValueRepository.findAll(
                                xbrlFootnote.getContext(),
                                xbrlFootnote.getElementLabel(),
                                xbrlFootnote.getElementName()))
                );
        return xbrlValueCrudService.getAspectDataByXbrlValueDTO(xbrlValueDTOList);
    }

    /**
     * Re-points rows found under the old key to the new key's context, label and report, keeping
     * their text, number, element name, URI and footnote fact id. Each save is flushed at once, so
     * the database is updated row by row during the call. Null inputs, a new value without a key,
     * or no rows do nothing.
     */
    @Override
    public void moveFootnotes(XbrlValue xbrlValue, XbrlValueId oldXbrlValueId) {
        if (xbrlValue == null ||
                xbrlValue.getXbrlValueId() == null ||
                oldXbrlValueId == null) {
            return;
        }
        List<XbrlFootnote> footnoteList = listByXbrlValueId(oldXbrlValueId);
        if (CollectionUtils.isEmpty(footnoteList)) {
            return;
        }
        XbrlValueId xbrlValueId = xbrlValue.getXbrlValueId();
        footnoteList.forEach(
                xbrlFootnote -> {
                    if (xbrlFootnote == null) {
                        return;
                    }
                    xbrlFootnote.setContext(xbrlValueId.getXbrlContextId());
                    xbrlFootnote.setElementLabel(xbrlValueId.getElementLabel());
                    xbrlFootnote.setXbrlReportId(xbrlValueId.getXbrlReportId());
                    xbrlFootnoteRepository.save(xbrlFootnote);
                    xbrlFootnoteRepository.flush();
                }
        );
    }

    /**
     * The fact's own id serves as the footnote fact id. A blank one is generated and saved on the
     * value first, so a new row can point to it.
     */
    private String ensureFactId(XbrlValue xbrlValue) {
        String footnoteId = xbrlValue.getId();
        if (StringUtils.isBlank(footnoteId)) {
            footnoteId = "a" + UUID.randomUUID().toString();
            xbrlValue.setId(footnoteId);
            xbrlValueCrudService.update(xbrlValue);
        }
        return footnoteId;
    }

    /**
     * Highest number before the first dot among the rows' sequence numbers, or 0 if none is usable.
     * With "1.0" and "3.0" present it is 3, so the next row gets "4.0"; with none, the next gets "1.0".
     */
    private int maxFootnoteNo(List<XbrlFootnote> footnoteList) {
        int order = 0;
        for (XbrlFootnote footnote : footnoteList) {
            if (footnote == null) {
                continue;
            }
            String currentFootnoteNo = footnote.getFootnoteNo();
            if (StringUtils.isBlank(currentFootnoteNo)) {
                log.error("Привязанный комментарий не имеет номера последовательности. Значение факта {}, контекст {}, label {}",
                        footnote.getValue(),
                        footnote.getContext(),
                        footnote.getElementLabel());
                continue;
            }
            // split drops empty tokens, so ".5" yields 5 and "." yields nothing, which the length
            // check skips.
            String[] split = StringUtils.split(currentFootnoteNo, ".");
            if (split.length == 0) {
                continue;
            }
            int currentNumber;
            try {
                // Only the part before the first dot counts, so "2.7" and "2.0" both give 2.
                currentNumber = Integer.parseInt(split[0]);
            } catch (NumberFormatException e) {
                log.error("Привязанный комментарий имеет нечисловой номер последовательности. " +
                                "Значение номера {}, значение факта {}, контекст {}, label {}",
                        currentFootnoteNo,
                        footnote.getValue(),
                        footnote.getContext(),
                        footnote.getElementLabel());
                continue;
            }
            if (currentNumber > order) {
                order = currentNumber;
            }
        }
        return order;
    }

    /**
     * Matches rows on the key's label, report id and context id only; footnoteFactId plays no
     * part, so rows whose label or context were cleared by unlinking are not returned. A null key
     * yields an empty list.
     */
    private List<XbrlFootnote> listByXbrlValueId(XbrlValueId xbrlValueId) {
        if (xbrlValueId == null) {
            return Collections.emptyList();
        }
        return xbrlFootnoteRepository.findAllByElementLabelAndXbrlReportIdAndContext(
                xbrlValueId.getElementLabel(),
                xbrlValueId.getXbrlReportId(),
                xbrlValueId.getXbrlContextId()
        );
    }
}
