/*
 * Declares saving, listing and lookup of XBRL dimensions, including member search by role and
 * dimint, the explicit-dimension check and label lookup.
 */
package ru.ixravik.xbrl.core.service;

import java.util.List;

import ru.ixravik.xbrl.core.model.XbrlDimension;

public interface XbrlDimensionService {

    XbrlDimension save(XbrlDimension dimension);

    List<XbrlDimension> findMembers(String roleSystemId, String dimint);

    boolean isExplicitDimension(String dimint);

    List<XbrlDimension> findAll();

    String getLabelByDimInt(String dimInt);
}
