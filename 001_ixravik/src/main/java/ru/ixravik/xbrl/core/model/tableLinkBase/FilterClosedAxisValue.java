package ru.ixravik.xbrl.core.model.tableLinkBase;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Член закрытой оси фильтра: метка (value), код члена (member) и признак активности для роли.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class FilterClosedAxisValue extends FilterAxisValue {
    private String value;
    private String member;
    private boolean active;
}
