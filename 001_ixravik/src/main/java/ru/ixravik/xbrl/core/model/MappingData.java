/*
 * Maps a role, x and y code with display flags. getFullCode joins the codes with colons and
 * prefixes "C_" for titles, e.g. "C_R:X:Y".
 */
package ru.ixravik.xbrl.core.model;

import lombok.Data;

@Data
public class MappingData {
    private String specifiedMem;
    private String roleCode;
    private String xCode;
    private String yCode;
    private boolean isTitle;
    private boolean isTransposition;
    private boolean isHidden;

    public String getFullCode() {
        return (isTitle ? "C_" : "") + getRoleCode() + ":" + getXCode() + ":" + getYCode();
    }
}
