/*
 * Mutable bean that carries a footnote together with the cell being edited and a connected flag,
 * through getters and setters only.
 */
package ru.ixravik.xbrl.core.model.web.rest;

import lombok.Getter;
import lombok.Setter;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;

@Getter
@Setter
public class FootnoteEditDTO {
    private AspectCellData editingCellData;
    private XbrlFootnote footnote;
    private boolean connected;
}
