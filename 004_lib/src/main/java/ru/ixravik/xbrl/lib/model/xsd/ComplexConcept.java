/*
 * Collects the concepts sharing one ComplexAspect, counting those with two specific date names,
 * and carries schema-building state: the last aspect element, an accumulated field prefix and a
 * parent-aspect flag.
 */
package ru.ixravik.xbrl.lib.model.xsd;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import ru.ixravik.xbrl.lib.builders.xsd.node.XsdElement;

@Getter
public class ComplexConcept {
	/**
	 * Compared against getName, which has already turned colons into underscores.
	 */
	private int datesCounter = 0;
	private final List<Concept> concepts = new ArrayList<>();
	private final ComplexAspect complexAspect;

	@Setter
	private XsdElement lastAspect;
	private String fieldPrefix = "";
	@Setter
    private boolean hasParentAspect = false;

	public ComplexConcept(ComplexAspect complexAspect) {
		this.complexAspect = complexAspect;
	}

	public void sortConcepts() {
		concepts.sort(Comparator.comparing(Concept::getLevelKey));
	}

	public void addConcept(Concept concept) {
		if (concept.getName().equals("nfo-dic_OtchDat") || concept.getName().equals("nfo-dic_DatNachPer"))
			datesCounter++;
		concepts.add(concept);
	}

	public int getSize() {
		return concepts.size();
	}

    /**
     * Appends only once lastAspect is set, adding a slash when missing: "a" then "b/" gives
     * "a/b/".
     */
    public void setFieldPrefix(String fieldPrefix) {
		if (lastAspect != null) 
			this.fieldPrefix += fieldPrefix + (fieldPrefix.endsWith("/") ? "" : "/");
	}

}
