/*
 * Contract for reading and saving XbrlDimension rows: member lookup by role and dimension, an
 * explicit-dimension check, label lookup, and two whole-table maps, one grouped by role and one
 * keyed by dimension and member.
 */
package ru.ixravik.xbrl.converter.service;

import java.util.HashMap;
import java.util.List;

import ru.ixravik.xbrl.converter.model.XbrlDimension;

public interface XbrlDimensionService {

    XbrlDimension save(XbrlDimension xbrlDimension);

    List<XbrlDimension> findMembers(String roleSystemId, String dimint);

    boolean isExplicitDimension(String dimInt);

    List<XbrlDimension> findAll();

    String getLabelByDimInt(String dimInt);

    HashMap<String, List<XbrlDimension>> getAllDims();

    HashMap<String, Double> getAllDimsWithOrders();
}
