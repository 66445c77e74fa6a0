/*
 * Declares bulk create, bulk update and full retrieval of XbrlParameter lists, with no checked
 * exceptions.
 */
package ru.ixravik.xbrl.converter.service;

import java.util.List;

import ru.ixravik.xbrl.converter.model.XbrlParameter;

public interface XbrlParameterService {

    void createAll(List<XbrlParameter> xbrlParameters);

    void updateAll(List<XbrlParameter> xbrlParameters);

    List<XbrlParameter> findAll();
}
