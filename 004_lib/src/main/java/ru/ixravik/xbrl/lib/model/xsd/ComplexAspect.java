/*
 * Turns a template's explicit and typed members into one combined aspect keyed by level, and
 * groups templates into concepts per aspect. getComplexInfo builds an aspect for each template and
 * reuses the ComplexConcept of an aspect with an equal name, adding one Concept per template.
 * Equality and hashing use only the built name, so templates with identical member chains share
 * one entry. sortComplexAspects then orders the map's aspects by the key taken from their
 * highest-level member.
 */
package ru.ixravik.xbrl.lib.model.xsd;

import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import ru.ixravik.xbrl.lib.dto.Member;
import ru.ixravik.xbrl.lib.dto.MultiKeyDictionary;
import ru.ixravik.xbrl.lib.dto.TMember;
import ru.ixravik.xbrl.lib.dto.TreeBasedTable;
import ru.ixravik.xbrl.lib.dto.UniDataTemplate;

@EqualsAndHashCode(of = "name")
public class ComplexAspect {

	/**
	 * Largest level key in aspects, not the number of entries.
	 */
	private final Integer membersCount;
	private String name = "";
	/**
	 * Members by level key, iterated in ascending key order to build name and sortLevelOrderKey.
	 */
	private final TreeMap<Integer, Member> aspects = new TreeMap<Integer, Member>();
	@Getter
	private String sortLevelOrderKey;

	/**
	 * Static and shared by every instance; it only grows, holding the largest membersCount built
	 * so far.
	 */
	public static Integer maxMembersCount = 0;

	public ComplexAspect(UniDataTemplate uniDataTemplate) {

		//Аспекты упорядочиваются по уровням; аспекты одного уровня получают последовательные ключи начиная с номера уровня
		List<Integer> highLevels = uniDataTemplate.explicitMembers.stream().map(m -> m.level).distinct().sorted()
				.collect(Collectors.toList());
		for (Integer level : highLevels) {
			// Members on one level get keys level, level+1, and so on: two members at level 1 and
			// one at level 5 give keys 1, 2 and 5.
			Integer iterator = 0;
			for (Member member : uniDataTemplate.explicitMembers.stream().filter(m -> m.level.equals(level))
					.collect(Collectors.toList()))
				aspects.put(member.level + iterator++, member);
		}

		highLevels = uniDataTemplate.typedMembers.stream().map(m -> m.level).distinct().sorted()
				.collect(Collectors.toList());
		for (Integer level : highLevels) {
			Integer iterator = 0;
			for (TMember tMember : uniDataTemplate.typedMembers.stream().filter(t -> t.level.equals(level))
					.collect(Collectors.toList()))
				aspects.put(tMember.level + iterator++, tMember);
		}

		// With keys 1, 2 and 5 this is 5.
		membersCount = aspects.isEmpty() ? 0 : aspects.lastKey();
		if (membersCount > maxMembersCount)
			maxMembersCount = membersCount;

		// Name parts are joined without a separator, each ending in its level, and the sort key
		// ends up being that of the highest-level member.
		for (Integer level : aspects.keySet()) {
			name += isTaxis(aspects.get(level))
					? aspects.get(level).dimension.name + "__" + ((TMember) aspects.get(level)).domain.name
							+ "__Level=" + level
					: aspects.get(level).dimension.name + "__" + aspects.get(level).value.name + "__Level=" + level;
			sortLevelOrderKey = aspects.get(level).sortLevelOrderKey;
		}
	}

	public static boolean isTaxis(Member member) {
		// Exact class match, so a subclass of TMember would not count as typed.
		return member.getClass() == TMember.class;
	}

	// сортирует комплексные аспекты по ключу порядка уровней
	public static List<ComplexAspect> sortComplexAspects(HashMap<ComplexAspect, ComplexConcept> complexInfo) {
		// Compares the keys lexicographically as character sequences.
		return complexInfo.keySet().stream().sorted((o1, o2) -> {
			var aspectLevel1 = o1.sortLevelOrderKey;
			var aspectLevel2 = o2.sortLevelOrderKey;
			return CharSequence.compare(aspectLevel1, aspectLevel2);
		}).collect(Collectors.toList());
	}

	public static HashMap<ComplexAspect, ComplexConcept> getComplexInfo(TreeBasedTable treeBasedTable) {

		MultiKeyDictionary uniDataTemplates = treeBasedTable.uniDataTemplates;

		HashMap<ComplexAspect, ComplexConcept> complexInfo = new HashMap<>();
		for (String key : uniDataTemplates.values.keySet()) {
			UniDataTemplate uniDataTemplate = uniDataTemplates.values.get(key);
			var complexAspect = new ComplexAspect(uniDataTemplate);
			// An aspect with the same name finds the existing entry, so its concepts accumulate in
			// one ComplexConcept.
			var complexConcept = complexInfo.containsKey(complexAspect) ? complexInfo.get(complexAspect)
					: new ComplexConcept(complexAspect);

			// A missing tag becomes an empty period type, and a non-empty preferred label wins
			// over the plain label.
			Concept concept = new Concept(uniDataTemplate.concept, uniDataTemplate.conceptConstraint.inputType,
					uniDataTemplate.tag == null ? "" : uniDataTemplate.tag, uniDataTemplate.conceptOrder,
					uniDataTemplate.conceptPeriodXpath,
					uniDataTemplate.preferredLabel != null && !uniDataTemplate.preferredLabel.isEmpty()
							? uniDataTemplate.preferredLabel
							: uniDataTemplate.label,
					uniDataTemplate.rcCode, uniDataTemplate.conceptLevel);

			if (uniDataTemplate.conceptConstraint.enumId != null
					&& treeBasedTable.enums.containsKey(uniDataTemplate.conceptConstraint.enumId))
				concept.setEnumItems(treeBasedTable.enums.get(uniDataTemplate.conceptConstraint.enumId));

			if (uniDataTemplate.conceptConstraint.restrictions != null)
				concept.setRestrictions(uniDataTemplate.conceptConstraint.restrictions);

			//Концепты с одинаковым комплексным аспектом собираются в один ComplexConcept
			complexConcept.addConcept(concept);

			// When the key already exists, HashMap keeps the first aspect instance as key and only
			// replaces the value.
			complexInfo.put(complexAspect, complexConcept);
		}
		return complexInfo;
	}

	// имя аспекта на уровне, с заменой ":" на "_"
	public String getNameAtLevel(Integer level) {
		// Level must be an existing key. Explicit members without enum items give
		// dimension__value, while typed or enumerated ones give only the dimension; colons become
		// underscores.
		return ((!isTaxis(aspects.get(level)) && aspects.get(level).enumItems == null)
				? aspects.get(level).dimension.name + "__" + aspects.get(level).value.name
				: aspects.get(level).dimension.name).replace(":", "_");
	}

	public Integer getMembersCount() {
		return membersCount;
	}

	public String getName() {
		return name;
	}

	public TreeMap<Integer, Member> getAspects() {
		return aspects;
	}
}
