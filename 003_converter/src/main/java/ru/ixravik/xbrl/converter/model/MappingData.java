/*
 * Mapping cell keyed by role, x and y codes with flags; getFullCode joins them, so a title with R,
 * 1, 2 yields C_R:1:2.
 */
package ru.ixravik.xbrl.converter.model;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class MappingData {
    public String getFullCode() {
        return (isTitle ? "C_" : "" ) + roleCode + ":" + xCode + ":" + yCode;
    }

    private String specifiedMem;
    private String roleCode;
    private String xCode;
    private String yCode;
    private boolean isTitle;
    private boolean isTransposition;
    private boolean isHidden;
}
