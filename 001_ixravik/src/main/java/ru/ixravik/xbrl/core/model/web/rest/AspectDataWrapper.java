/*
 * Mutable Lombok bean that pairs two role identifiers with a list of aspect data; equality,
 * hashing and toString cover all three fields.
 */
package ru.ixravik.xbrl.core.model.web.rest;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class AspectDataWrapper {
    private String presdefRoleSystemId;
    private String tableRoleSystemId;
    /**
     * Starts as an empty list, so it is never null unless a setter passes null.
     */
    private List<AspectData> aspectDataList = new ArrayList<>();
}
