package ru.ixravik.xbrl.core.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Map between xlink:role and context@id.
 */
@Data
@AllArgsConstructor
public class XbrlContextPDRole {
    /**
     * The generated constructor takes roleSystemId, then contextId; reordering fields reorders its
     * arguments.
     */
    private String roleSystemId;
    private String contextId;
}
