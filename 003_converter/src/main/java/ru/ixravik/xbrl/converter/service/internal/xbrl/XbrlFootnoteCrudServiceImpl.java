/*
 * Stores and maintains XBRL footnote rows and links them to reported values (facts). A row counts
 * as attached to a value when its element label, report id and context match the value's composite
 * id, which is the query listByXbrlValueId runs. fillFootnoteByXbrlValue copies those fields onto
 * a row, and unlinking clears label and context while keeping the text row. Rows sharing the same
 * content text act as one footnote: edit and delete change every row found by content, while
 * unlinking deletes a row only when other rows still share its text. Linking gives a value an id
 * of "a" plus a UUID, stored on rows as the footnote fact id, and the disconnect path clears that
 * id once no rows remain attached.
 */
package ru.ixravik.xbrl.converter.service.internal.xbrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.tableLinkBase.XbrlValueDTO;
import ru.ixravik.xbrl.converter.model.web.rest.AspectDataWrapper;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValueId;
import ru.ixravik.xbrl.converter.repository.XbrlFootnoteRepository;
import ru.ixravik.xbrl.converter.repository.XbrlValueRepository;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionService;

@Service
public class XbrlFootnoteCrudServiceImpl implements XbrlFootnoteCrudService {
    private static final Logger log = LoggerFactory.getLogger(XbrlFootnoteCrudServiceImpl.class);

    @Autowired
    private XbrlFootnoteRepository xbrlFootnoteRepository;

    /**
     * Used to save an id assigned to or cleared from a value, and to turn the value DTOs found for
     * a text into aspect data.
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
     * Saves the row exactly as given; unlike createNew, there is no id, content or duplicate-text
     * check here.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public XbrlFootnote create(XbrlFootnote xbrlFootnote) {
        return xbrlFootnoteRepository.save(xbrlFootnote);
    }

    /**
     * A null value gives an empty list; otherwise the lookup goes through the value's composite
     * id.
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
     * Returns null when the package, its report or the text is missing or blank. Otherwise the
     * text is trimmed, and if any row already holds exactly that text, the first such row is
     * returned unchanged, whatever fact it is linked to. Only a text not yet stored gets a new
     * row, with no fact link, language "ru" and the package's report id.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public XbrlFootnote createNew(String footnoteContent, XbrlPackage xbrlPackage) {
        if ((xbrlPackage == null) || (xbrlPackage.getXbrlReport() == null) || (StringUtils.isBlank(footnoteContent))) {
            return null;
        }

        footnoteContent = StringUtils.trim(footnoteContent);
        //проверка на повторное добавление такого текста
        List<XbrlFootnote> persistFootnoteList = xbrlFootnoteRepository.findByContent(footnoteContent);
        if (persistFootnoteList != null && persistFootnoteList.size() > 0) {
            // нашли - берем его
            return persistFootnoteList.iterator().next();
        } else {
            // не нашли - создаем новый
            XbrlFootnote xbrlFootnote = new XbrlFootnote();
            // The id is "a" followed by a random UUID, the same scheme used below for fact ids.
            xbrlFootnote.setId("a" + UUID.randomUUID().toString());
            xbrlFootnote.setContent(footnoteContent);
            xbrlFootnote.setXbrlReportId(xbrlPackage.getXbrlReport().getId());
            xbrlFootnote.setLanguage("ru");
            return xbrlFootnoteRepository.save(xbrlFootnote);
        }
    }

    /**
     * The row is found by id, but the rename uses that row's stored text: every row holding it
     * gets the incoming content, so a footnote shared by several facts changes on all of them. The
     * incoming content is not trimmed. Returns null when the package, its report, the footnote or
     * its id is missing, no stored row has that id, or no row has the stored text. The result is
     * the renamed row read again by id.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public XbrlFootnote edit(XbrlFootnote xbrlFootnote, XbrlPackage xbrlPackage) {
        if ((xbrlPackage == null) || (xbrlPackage.getXbrlReport() == null) || (xbrlFootnote == null) || (StringUtils.isBlank(xbrlFootnote.getId()))) {
            return null;
        }

        XbrlFootnote persistXbrlFootnote = xbrlFootnoteRepository.findById(xbrlFootnote.getId());
        if (persistXbrlFootnote == null) {
            return null;
        }

        // The text is read from the stored row rather than the argument, because the argument
        // already carries the new text that is written at the loop below.
        String content = persistXbrlFootnote.getContent();
        //1. проверить есть ли комент с таким содержанием
        List<XbrlFootnote> persistFootnoteList = xbrlFootnoteRepository.findByContent(content);

        if (CollectionUtils.isEmpty(persistFootnoteList)) {
            return null;
        }

        //2. обновить текст у найденных комментариев
        for (XbrlFootnote footnote : persistFootnoteList) {
            footnote.setContent(xbrlFootnote.getContent());
            xbrlFootnoteRepository.save(footnote);
        }

        //3. вернуть отредактированный комментарий
        return xbrlFootnoteRepository.findById(xbrlFootnote.getId());
    }

    /**
     * Deleting one id removes every row with the same text, so the footnote disappears from all
     * facts it was attached to. A missing package or report, a blank id or an unknown id makes
     * this a no-op.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public void delete(String xbrlFootnoteId, XbrlPackage xbrlPackage) {
        if ((xbrlPackage == null) || (xbrlPackage.getXbrlReport() == null) || (StringUtils.isBlank(xbrlFootnoteId))) {
            return;
        }
        XbrlFootnote persistXbrlFootnote = xbrlFootnoteRepository.findById(xbrlFootnoteId);
        if (persistXbrlFootnote == null) {
            return;
        }
        String content = persistXbrlFootnote.getContent();
        //1. найти все коменты с таким содержанием и удалить
        List<XbrlFootnote> persistFootnoteList = xbrlFootnoteRepository.findByContent(content);
        if (CollectionUtils.isEmpty(persistFootnoteList)) {
            return;
        }

        xbrlFootnoteRepository.deleteAll(persistFootnoteList);
    }

    /**
     * Each id goes through the single-id delete. Once an earlier id has removed a shared text, a
     * later id with that text is not found and is skipped.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public void delete(List<String> xbrlFootnoteList, XbrlPackage xbrlPackage) {

        for (String footnoteId : xbrlFootnoteList) {
            delete(footnoteId, xbrlPackage);
        }
    }

    /**
     * Detaches every footnote from the value. A row whose text also exists in other rows is
     * deleted. The last row of a text keeps its content but loses all fact fields, so it stays as
     * a free footnote that createNew can return.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public void deleteAllForValue(XbrlValue xbrlValue) {
        List<XbrlFootnote> footnoteList = listByXbrlValue(xbrlValue);
        if (CollectionUtils.isEmpty(footnoteList)) {
            return;
        }

        for (XbrlFootnote footnote : footnoteList) {
            if (footnote == null) {
                continue;
            }

            // The count below includes this row itself whenever its stored text is already
            // trimmed, as rows made by createNew and the linking methods are.
            String trimmedContent = StringUtils.trim(footnote.getContent());

            List<XbrlFootnote> footnoteContentList = xbrlFootnoteRepository.findByContent(trimmedContent);

            // если найдется больше одного значения - то удалим из кеша
            if (footnoteContentList.size() > 1) {
                xbrlFootnoteRepository.delete(footnote);
                continue;
            }

            //если нет - просто убираем ссылку на факт
            footnote.setFootnoteFactId(null);
            footnote.setElementLabel(null);
            footnote.setElementName(null);
            footnote.setElementUri(null);
            footnote.setContext(null);
            footnote.setUnit(null);
            footnote.setValue(null);

            // With label and context cleared, the row no longer matches listByXbrlValue for this
            // value; its report id is kept.
            xbrlFootnoteRepository.save(footnote);
        }
    }

    /**
     * Deletes exactly the given rows, without the grouping by content that delete uses; null or
     * empty input does nothing.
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
     * Makes the texts attached to the value match the given list. Attached texts are first
     * gathered into a working list. Each requested text either consumes one matching entry or
     * becomes a new linked row. Whatever is left in the working list is then unlinked, one row per
     * entry. A null value returns an empty list; every other path returns null.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public List<XbrlFootnote> editFootnoteFactLinkList(XbrlValue xbrlValue, List<XbrlFootnote> xbrlFootnoteList) {
        if (xbrlValue == null) {
            return Collections.emptyList();
        }

        List<XbrlFootnote> persistFootnoteList = listByXbrlValue(xbrlValue);

        List<String> footnoteContentList = new ArrayList<>();
        // New rows are numbered after the highest leading integer of the attached rows' numbers,
        // as in editFootnoteFactLink.
        int order = 0;
        // Null rows and rows with blank text are skipped here, so they neither count as attached
        // texts nor raise the numbering.
        for (XbrlFootnote currentPersistXbrlFootnote : persistFootnoteList) {
            if ((currentPersistXbrlFootnote == null) || (StringUtils.isBlank(currentPersistXbrlFootnote.getContent()))) {
                continue;
            }
            footnoteContentList.add(currentPersistXbrlFootnote.getContent());
            // For the numbers "1.0" and "3.0", the first parts give 1 and 3, so order ends at 3. A
            // non-numeric first part counts as 0 through NumberUtils.toInt.
            String[] split = StringUtils.split(currentPersistXbrlFootnote.getFootnoteNo(), ".");
            if (ArrayUtils.isNotEmpty(split)) {
                order = Math.max(order, NumberUtils.toInt(split[0]));
            }
        }


        for (XbrlFootnote xbrlFootnote : xbrlFootnoteList) {
            // The requested text is trimmed before it is compared with the attached texts, which
            // are compared as stored.
            String content = StringUtils.trim(xbrlFootnote.getContent());

            if (StringUtils.isBlank(content)) {
                continue;
            }

            // если такого комментария не было привязано - создаем новый
            if (!CollectionUtils.contains(footnoteContentList.iterator(), content)) {
                // новый факт для комментария
                XbrlFootnote newXbrlFootnote = new XbrlFootnote();
                newXbrlFootnote.setId("a" + UUID.randomUUID().toString());
                newXbrlFootnote.setContent(content);
                newXbrlFootnote.setLanguage("ru");
                // The value's id is the footnote fact id; a value without one gets "a" plus a UUID.
                String footnoteId = xbrlValue.getId();
                if (StringUtils.isBlank(footnoteId)) {
                    footnoteId = "a" + UUID.randomUUID().toString();
                    xbrlValue.setId(footnoteId);
                    xbrlValueCrudService.update(xbrlValue);
                }
                // Once a blank id has been filled on the first new row, later iterations read that
                // id back, so all new rows share one fact id.
                newXbrlFootnote.setFootnoteFactId(footnoteId);
                // The pre-increment numbers successive new rows: with order 3, two new texts
                // become "4.0" and "5.0".
                newXbrlFootnote.setFootnoteNo(++order + ".0");
                newXbrlFootnote.setXbrlReportId(xbrlValue.getXbrlValueId().getXbrlReportId());
                // Copying label and context is what lets listByXbrlValue find this row for the
                // value later.
                fillFootnoteByXbrlValue(newXbrlFootnote, xbrlValue);
                xbrlFootnoteRepository.save(newXbrlFootnote);
            } else {
                // если нашли в существующем списке содержимое комменатрия переданого на привязку - убираем его, чтобы дальше дотереть то что осталось в списке, как непривязанное к этому факту
                footnoteContentList.remove(content);
            }
        }

        // берем то что по старому списку не найдено в новом - для этих комментов надо будет отвязать их от факта
        for (XbrlFootnote oldXbrlFootnote : persistFootnoteList) {
            // получаем содержимое комментария, который отвязываем
            String oldXbrlFootnoteContent = oldXbrlFootnote.getContent();
            // если не нашли значение для отвязки в списке отвязываемых - пропускаем
            if (!CollectionUtils.contains(footnoteContentList.iterator(), oldXbrlFootnoteContent)) {
                // Only texts still among the leftovers are unlinked. For example, attached A, A, B
                // with requested A leaves A, B in the working list, so the first A row and the B
                // row are unlinked and the second A row stays.
                continue;
            }
            // Each leftover entry unlinks one row, so a text requested again keeps its other rows.
            footnoteContentList.remove(oldXbrlFootnoteContent);

            List<XbrlFootnote> footnoteList = xbrlFootnoteRepository.findByContent(oldXbrlFootnoteContent);
            if (CollectionUtils.isEmpty(footnoteList)) {
                continue;
            }

            if (footnoteList.size() > 1) {
                //если найден не один комментарий, а несколько - то удаляем полность
                xbrlFootnoteRepository.delete(oldXbrlFootnote);
            } else {
                // если найден один комментарий - обнуляем ссылку на факт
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

        // Null is returned even after changes; the resulting links exist only in the repository.
        return null;
    }

    /**
     * With connected true, adds one row linking the given text to the value, unless a row with the
     * same trimmed text is already attached. With connected false, unlinks the attached rows that
     * hold that text. Both branches return null. A null footnote returns null at once.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public XbrlFootnote editFootnoteFactLink(XbrlValue xbrlValue, XbrlFootnote xbrlFootnote, boolean connected) {

        if (xbrlFootnote == null) {
            return null;
        }

        //коннектед - создаем привязку комментария к факту, если такой комментарий к нему еще не привязан
        if (connected) {
            int order = 0;
            String footnoteId = xbrlValue.getId();

            // The id is assigned and saved before the duplicate check below, so it stays set even
            // when no row is added.
            if (StringUtils.isBlank(footnoteId)) {
                footnoteId = "a" + UUID.randomUUID().toString();
                xbrlValue.setId(footnoteId);
                xbrlValueCrudService.update(xbrlValue);
            }

            List<XbrlFootnote> footnoteList = listByXbrlValue(xbrlValue);
            for (XbrlFootnote footnote : footnoteList) {
                if (footnote == null) {
                    continue;
                }

                String currentFootnoteContent = StringUtils.trim(footnote.getContent());
                String targetFootputeContent = StringUtils.trim(xbrlFootnote.getContent());

                if (StringUtils.equals(currentFootnoteContent, targetFootputeContent)) {
                    return null;
                }

                String currentFootnoteNo = footnote.getFootnoteNo();
                if (StringUtils.isBlank(currentFootnoteNo)) {
                    log.error("Привязанный комментарий не имеет номера последовательности. Значение факта {}, контекст {}, label {}", footnote.getValue(), footnote.getContext(),
                            footnote.getElementLabel());
                    continue;
                }

                // Only the part before the first dot counts, so "2.0" gives 2. Blank or
                // non-numeric numbers are logged and skipped and do not raise order.
                String[] split = StringUtils.split(currentFootnoteNo, ".");
                int currentNumber;
                try {
                    currentNumber = Integer.parseInt(split[0]);
                } catch (NumberFormatException e) {
                    log.error("Привязанный комментарий имеет нечисловой номер последовательности. Значение номера {}, значение факта {}, контекст {}, label {}", currentFootnoteNo, footnote.getValue(), footnote.getContext(),
                            footnote.getElementLabel());
                    continue;
                }

                if (currentNumber > order) {
                    order = currentNumber;
                }
            }

            //публикуем запись
            XbrlFootnote newXbrlFootnote = new XbrlFootnote();
            newXbrlFootnote.setId("a" + UUID.randomUUID().toString());
            newXbrlFootnote.setFootnoteFactId(footnoteId);
            newXbrlFootnote.setContent(StringUtils.trim(xbrlFootnote.getContent()));
            newXbrlFootnote.setLanguage("ru");
            newXbrlFootnote.setXbrlReportId(xbrlValue.getXbrlValueId().getXbrlReportId());
            // With attached numbers "1.0" and "2.0", order is 2 and this row becomes "3.0". With
            // no usable numbers it becomes "1.0".
            newXbrlFootnote.setFootnoteNo((order + 1) + ".0");
            //тут устанавливаем значения всех полей привязанного факта, чтобы можно было понимать какой коммент к какому факту относится
            fillFootnoteByXbrlValue(newXbrlFootnote, xbrlValue);
            xbrlFootnoteRepository.save(newXbrlFootnote);
        } else {
            // если не коннектед - то надо отвязать комментарий от этого факта

            List<XbrlFootnote> footnoteList = listByXbrlValue(xbrlValue);
            // Nothing is attached, so there is nothing to unlink; the value's id is dropped and
            // saved so it no longer serves as a fact id.
            if (CollectionUtils.isEmpty(footnoteList)) {
                xbrlValue.setId(null);
                xbrlValueCrudService.update(xbrlValue);

                return null;
            }

            for (XbrlFootnote footnote : footnoteList) {
                if (footnote == null) {
                    continue;
                }

                //ищем по контенту
                String trimmedContent = StringUtils.trim(footnote.getContent());

                // Both sides are trimmed, so only rows whose text matches the argument after
                // trimming are touched; other attached footnotes stay linked.
                boolean referenceExists = StringUtils.equals(trimmedContent, StringUtils.trim(xbrlFootnote.getContent()));

                // обрабатываем только комментарий с совпадающим содержимым
                if (referenceExists) {
                    // поиск значение коммента в БД
                    List<XbrlFootnote> footnoteContentList = xbrlFootnoteRepository.findByContent(trimmedContent);

                    // если найдется больше одного значения - то удаляем этот коммент по ИД, т.к. он относится еще и к другим фактам
                    // если нет - просто убираем ссылки на текущий факт из этого коммента
                    if (footnoteContentList.size() > 1) {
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

            //очищаем ссылку, если более нет связанных комментариев
            List<XbrlFootnote> checkFootnoteList = listByXbrlValue(xbrlValue);
            // The list is read again after the changes. Unlinked rows have lost label and context
            // and drop out of the query, so an empty result means no footnote refers to this value
            // any more.
            if (CollectionUtils.isEmpty(checkFootnoteList)) {
                xbrlValue.setId(null);
                xbrlValueCrudService.update(xbrlValue);
            }

            return null;
        }

        return null;
    }

    /**
     * Copies the fact fields from the value, including the label and context that
     * listByXbrlValueId matches on. The report id is not set here, so a row is found for the value
     * only after the caller also sets it, as both linking methods do.
     */
    @Override
    public void fillFootnoteByXbrlValue(XbrlFootnote xbrlFootnote, XbrlValue xbrlValue) {
        if ((xbrlFootnote == null) || (xbrlValue == null)) {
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
     * Rows with exactly this text that still carry context, label and name, which are the linked
     * rows, each add the values stored under that context, label and name. Detached rows are
     * filtered out, and the text is not trimmed before the lookup.
     */
    @Override
    public List<AspectDataWrapper> getAspectData(String footnoteContent) {
        List<XbrlFootnote> footnoteList = xbrlFootnoteRepository.findByContent(footnoteContent);
        List<XbrlValueDTO> xbrlValueDTOList = new ArrayList<>();

        footnoteList.stream()
                .filter(xbrlFootnote -> (xbrlFootnote.getContext() != null) && (xbrlFootnote.getElementLabel() != null) && (xbrlFootnote.getElementName() != null))
                .forEach(xbrlFootnote ->
                        xbrlValueDTOList.addAll(xbrlValueRepository.findAll(xbrlFootnote.getContext(), xbrlFootnote.getElementLabel(), xbrlFootnote.getElementName()))
                );

        return xbrlValueCrudService.getAspectDataByXbrlValueDTO(xbrlValueDTOList);
    }

    /**
     * Re-points rows attached under a former value id (bckpXbrlValueId) to the value's current id
     * by rewriting context, label and report id. Element name, value and unit are left as stored.
     * Missing arguments or no attached rows make this a no-op.
     */
    @Override
    public void moveFootnotes(XbrlValue xbrlValue, XbrlValueId bckpXbrlValueId) {
        if ((xbrlValue == null) || (xbrlValue.getXbrlValueId() == null) || (bckpXbrlValueId == null)) {
            return;
        }

        List<XbrlFootnote> footnoteList = listByXbrlValueId(bckpXbrlValueId);

        if (CollectionUtils.isEmpty(footnoteList)) {
            return;
        }

        XbrlValueId xbrlValueId = xbrlValue.getXbrlValueId();

        footnoteList.forEach(xbrlFootnote -> {
            if (xbrlFootnote == null) {
                return;
            }

            xbrlFootnote.setContext(xbrlValueId.getXbrlContextId());
            xbrlFootnote.setElementLabel(xbrlValueId.getElementLabel());
            xbrlFootnote.setXbrlReportId(xbrlValueId.getXbrlReportId());
            xbrlFootnoteRepository.save(xbrlFootnote);
            // Each row is saved and flushed in turn, so the repository holds each change before
            // the next row is handled.
            xbrlFootnoteRepository.flush();
        });
    }

    /**
     * This is the attachment key: rows match on the id's element label, report id and context id
     * together. A null id gives an empty list.
     */
    private List<XbrlFootnote> listByXbrlValueId(XbrlValueId xbrlValueId) {
        if (xbrlValueId == null) {
            return Collections.emptyList();
        }

        return xbrlFootnoteRepository.findAllByElementLabelAndXbrlReportIdAndContext(xbrlValueId.getElementLabel(), xbrlValueId.getXbrlReportId(), xbrlValueId.getXbrlContextId());
    }

}
