package ru.ixravik.xbrl.core.model.tableLinkBase;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Число сносок факта (концепт, отчёт, контекст); built by a JPQL constructor expression.
 */
@Data
@NoArgsConstructor
public class XbrlFootnoteDTO {
    private String elementLabel;
    private Long xbrlReportId;
    private String context;
    private Integer count;

    public XbrlFootnoteDTO(String elementLabel, Long xbrlReportId, String context, Long count) {
        this.elementLabel = elementLabel;
        this.xbrlReportId = xbrlReportId;
        this.context = context;
        this.count = count == null ? null : count.intValue();
    }
}
