/*
 * Defines one lookup that turns a list of concept qualified names into reference-linkbase
 * documentation entries.
 */
package ru.ixravik.xbrl.core.service;

import java.util.List;

import ru.ixravik.xbrl.core.model.reference_linkbase.ReferenceLinkbase;

public interface ConceptDocumentationService {

    List<ReferenceLinkbase> getConceptDocumentation(List<String> qNames);
}
