/*
 * Empty service interface that declares no methods for implementers to provide.
 */
package ru.ixravik.xbrl.core.service.taxonomy;

public interface TaxanomyEntryPointService {
}
