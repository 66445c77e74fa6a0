/*
 * Deprecated serializable holder of four identifiers: element label, report id, context id and
 * role system id.
 */
package ru.ixravik.xbrl.core.model.xbrl_content.presentation_definition;

import java.io.Serializable;

@Deprecated
public class XbrlValueRoleId implements Serializable {

    private String elementLabel;
    private Long xbrlReportId;
    private String xbrlContextId;
    private String roleSystemId;

}
