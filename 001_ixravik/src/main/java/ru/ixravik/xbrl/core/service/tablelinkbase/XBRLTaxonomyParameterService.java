/*
 * Declares two operations on a taxonomy given by path: reading its parameters, which may throw
 * NotFoundException, and calculating given parameters, which may also throw
 * XbrlParameterCalculationError.
 */
package ru.ixravik.xbrl.core.service.tablelinkbase;

import java.util.List;

import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.XbrlParameterCalculationError;
import ru.ixravik.xbrl.core.model.XbrlTaxonomyParameter;

public interface XBRLTaxonomyParameterService {

    List<XbrlTaxonomyParameter> readParamsFromTaxonomy(String taxonomyPath) throws NotFoundException;

    List<XbrlTaxonomyParameter> calcParams(String taxonomyPath, List<XbrlTaxonomyParameter> params) throws NotFoundException, XbrlParameterCalculationError;

}
