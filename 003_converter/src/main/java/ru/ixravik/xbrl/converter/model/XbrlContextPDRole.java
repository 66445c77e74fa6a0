package ru.ixravik.xbrl.converter.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * класс для хранения связей между {@link XbrlContext},
 * принадлежащих {@link XbrlContextPD} и их принадлежности к {@link XbrlRole}
 */
@Data
@AllArgsConstructor
public class XbrlContextPDRole {
    /**
     * идентификатор {@link XbrlRole}
     */
    private String roleSystemId;
    /**
     * идентификатор {@link XbrlContext}
     */
    private String contextId;
}
