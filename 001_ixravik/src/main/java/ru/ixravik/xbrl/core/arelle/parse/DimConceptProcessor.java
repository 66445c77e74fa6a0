/*
 * Builds the dimensional cell data for one role from a tree of parsed concepts. The hypercube
 * search walks the concepts, collects each hypercube arc (all, notAll, Axis) together with the
 * concept it hangs under, and stores them in hypercubeConceptsList, which every later step reads.
 * buildCellExclusionsData pairs the concepts under each hypercube root with each combination of
 * its dimension members to make HypercubePath entries. It then turns each path into a RoleCell
 * keyed by concept and dimensions hash. Hypercubes whose combinations pass the size limit are left
 * out of the cells and recorded in largeDimensions and largeDimensionHypercubes.
 */
package ru.ixravik.xbrl.core.arelle.parse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.model.xbrl_content.RoleCell;
import ru.ixravik.xbrl.core.model.xbrl_content.RoleCellId;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.core.utils.LruCache;
import ru.ixravik.xbrl.core.utils.MathUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;

public class DimConceptProcessor {
	private static final Logger log = LoggerFactory.getLogger(DimConceptProcessor.class);
	public static final int DIMENSION_CACHE_SIZE = 100;
	/**
	 * Caps two counts: the member combinations of one hypercube, and concepts times combinations
	 * for one hypercube.
	 */
	public static final int DIMENSION_CARTESIAN_PRODUCT_LIMIT = 75_000;
	
	/**
	 * Maps a dimensions string to its hash, holding at most DIMENSION_CACHE_SIZE entries.
	 */
	public LruCache<String, String> dimensionHashCache = new LruCache<>(DIMENSION_CACHE_SIZE);

	private final Map<String, String> dimensionsDefault;

	private List<DimConcept> dimConcepts = new ArrayList<>();

	private List<HypercubePath> hypercubePaths = new ArrayList<>();
	private List<HypercubeConcepts> hypercubeConceptsList = new ArrayList<>();

	private List<RoleCell> roleCells = new ArrayList<>();
		
	public List<RoleCell> getRoleCells() {
		return roleCells;
	}

	private List<DimConcept> concepts = new ArrayList<>();

	private String linkrole;
	
	/**
	 * One entry per skipped oversized hypercube: its dimension names, sorted and joined with ";".
	 */
	public Set<String> largeDimensions = new HashSet<>();
	public Set<HypercubeDimensions> largeDimensionHypercubes = new HashSet<>();


	public DimConceptProcessor(Map<String, String> dimensionsDefault, List<DimConcept> dimConcepts) {
		super();
		this.dimConcepts = dimConcepts;
		this.dimensionsDefault = dimensionsDefault;
	}


	// Версия через hypercube
	public void prepareRoleDimensionMap(String linkrole, BiConsumer<DimConcept, DimConcept> consumer) {
		this.linkrole = linkrole;

		// Adds to hypercubeConceptsList; a hypercube already listed with the same root, name and
		// type is not added again.
		findHypercubes(dimConcepts);

		hypercubeConceptsList.stream().forEach(hypercubeConcepts -> {

			DimConcept hypercubeConcept = hypercubeConcepts.getHypercube();
			hypercubeConcept.getChildren().forEach(dimintMember -> {

				// 1 level dimension (example 'cCID-PDD_ax')
				if (dimintMember.getChildren().isEmpty()) {
					consumer.accept(dimintMember, null);
				}
				
				// Members are reported down to four levels below the dimension, each paired with
				// the dimension itself, each parent before its children.
				dimintMember.getChildren().forEach(memintMember -> {
					consumer.accept(dimintMember, memintMember);
					memintMember.getChildren().forEach(memintMember2 -> {
						consumer.accept(dimintMember, memintMember2);
						memintMember2.getChildren().forEach(memintMember3 -> {
							consumer.accept(dimintMember, memintMember3);
							memintMember3.getChildren().forEach(memintMember4 -> {
								consumer.accept(dimintMember, memintMember4);
							});
						});
					});
				});
			});
		});
	}
	
	/**
	 * Only concepts in the list itself are tested, not their children. A concept passes when
	 * neither it nor any ancestor in getParents carries a hypercube or axis arcrole, so nodes
	 * inside a hypercube branch are left out.
	 */
	public void prepareRoleConceptMap(String linkrole, Consumer<DimConcept> consumer) {
		dimConcepts.forEach(concept -> { // each concept
			if ( !isNotConcept(concept) // cannot be arcrole any
					&& concept.getParents().stream() // because if at least one parent is dim object
					.noneMatch(this::isNotConcept))   // then the current concept is not concept
			{
				consumer.accept(concept);
			}
		});	
	}
	
	private boolean isNotConcept(DimConcept p) {
		// A null arcrole counts as a plain concept.
		List<String> arcroles = Arrays.asList("all", "notAll", "Axis");
		return p.getArcrole() != null
				&& arcroles.contains(p.getArcrole());
	}
	

	/**
	 * Must run before getRoleCells is read, since it is what fills roleCells; paths and cells are
	 * appended, not replaced.
	 */
	public void buildCellExclusionsData() {

		findHypercubes(dimConcepts);

		hypercubeConceptsList.stream().forEach(hypercubeConcepts -> {

			// concept
			List<List<XbrlContextDimension>> dimensions = buildDimensions(hypercubeConcepts.getHypercube());
			List<DimConcept> concepts = getConcepts(hypercubeConcepts.getRootConcept());
			
			// An oversized hypercube has already given an empty dimensions list, so the product is
			// 0 and it adds no paths.
			if (dimensions.size() * concepts.size() > DIMENSION_CARTESIAN_PRODUCT_LIMIT) {
				log.warn("Product [concept * diminsions] is too large: {}. Role exclusions not processed", dimensions.size() * concepts.size());
			} else {
				for (DimConcept concept : concepts) {
					for (List<XbrlContextDimension> dimensionsList : dimensions) {
						HypercubePath hypercubePath = new HypercubePath();
						hypercubePath.setConcept(concept.getName());
						hypercubePath.setDimensions(dimensionsList);
						hypercubePath.setHypercubeType(hypercubeConcepts.getHypercubeType());
						hypercubePaths.add(hypercubePath);
					}
				}
			}
		});
		
		// Build RoleCell
		hypercubePaths.stream()
		.forEach(hypercubePath -> {
			
			// Removing defaults first gives a path that names a dimension's default member the
			// same hash and aspects as a path that leaves that dimension out.
			List<XbrlContextDimension> dimensions = removeDefaultDimensions(hypercubePath.getDimensions(), dimensionsDefault);
			List<AspectData> aspectDataList = dimensions.stream()
				.filter(d -> d!=null)
				.map(dimension -> buildAspectData(dimension))
				.collect(Collectors.toList());
			
			AspectData conceptAspect = new AspectData();
			conceptAspect.setType(AspectType.CONCEPT);
			conceptAspect.setAspect("concept");
			conceptAspect.setAspectValue(hypercubePath.getConcept());
			
			aspectDataList.add(conceptAspect);
			
			String dimensionsString = XbrlContextDimension.dimensionsToString(dimensions);
			
			// The hash is stored under the dimensions string and read back on the next line, so
			// repeated combinations reuse it.
			dimensionHashCache.computeIfAbsent(dimensionsString, dimensionsString1 ->
				XbrlContextDimension.dimensionToHash(dimensions));
				
			String dimensionsHash = dimensionHashCache.get(dimensionsString);
				
			RoleCellId roleCellId = new RoleCellId();
			roleCellId.setConcept(hypercubePath.getConcept());
			roleCellId.setDimenisonsHash(dimensionsHash);
			RoleCell roleCell = new RoleCell();
			roleCell.setRoleCellId(roleCellId);
			
			// The cell is an open axis when the last dimension left after default removal is a
			// typed member.
			boolean isTypedMember = !dimensions.isEmpty() && dimensions.get(dimensions.size()-1)!=null
					&& dimensions.get(dimensions.size() - 1).getDimensionType().equals(DimensionType.TYPED_MEMBER);
			roleCell.setOpenAxis(
				 isTypedMember
);
			
			// Ячейки гиперкубов типа ALL разрешены, NOT_ALL — запрещены
			boolean enabled = hypercubePath.getHypercubeType().equals(HypercubeType.ALL);
			roleCell.setEnabled(enabled);
			roleCells.add(roleCell);
		});
	}

	public List<HypercubeConcepts> getHypercubeConceptsList() {
		return hypercubeConceptsList;
	}

	private AspectData buildAspectData(XbrlContextDimension dimension) {
		AspectData aspectData = new AspectData();
		aspectData.setType(AspectType.DIMENSION);
		aspectData.setAspect(dimension.getDimension());
		aspectData.setAspectValue(dimension.getMember());
		return aspectData;
	}

	/**
	 * Collects the root first, then its descendants depth first. The walk does not enter a child
	 * whose arcrole is all, notAll or Axis, so hypercube branches are not taken as concepts.
	 */
	private List<DimConcept> getConcepts(DimConcept dimConcept) {
		List<DimConcept> resConcepts = new ArrayList<>();
		resConcepts.add(dimConcept);
		for (DimConcept childConcept : dimConcept.getChildren()) {
			if (childConcept.getArcrole() == null
					|| (!childConcept.getArcrole().equals("all")
					&& !childConcept.getArcrole().equals("notAll")
					&& !childConcept.getArcrole().equals("Axis"))) {
				resConcepts.addAll(getConcepts(childConcept));
			}
		}
		return resConcepts;
	}

	/**
	 * Makes one candidate list per dimension child of the hypercube and returns every combination
	 * that takes one entry from each list. It returns an empty list, and records the hypercube as
	 * large, when the number of combinations passes the limit.
	 */
	private List<List<XbrlContextDimension>> buildDimensions(DimConcept dimConcept) {
		List<List<XbrlContextDimension>> dimensionsAll = new ArrayList<>();
		dimConcept.getChildren().forEach(dimintMember -> {
			List<XbrlContextDimension> dimensions = new ArrayList<>();
			
			// A dimension with no members is treated as typed and gets a single entry with a null
			// member.
			if (dimintMember.getChildren().isEmpty()) {
				XbrlContextDimension dimension = new XbrlContextDimension(dimintMember.getName(), null);
				dimension.setDimensionType(DimensionType.TYPED_MEMBER);
				dimensions.add(dimension);
			}
			
			// Only usable members at the first two levels below the dimension become candidates.
			dimintMember.getChildren().forEach(memintMember -> {
				XbrlContextDimension dimension = new XbrlContextDimension(dimintMember.getName(), memintMember.getName());
				if (memintMember.getUsable()) {
					dimension.setDimensionType(DimensionType.EXPLICIT_MEMBER);
					dimensions.add(dimension);
				}
				memintMember.getChildren().forEach(memintMember2 -> {
					if (memintMember2.getUsable()) {
						XbrlContextDimension dimension2 = new XbrlContextDimension(dimintMember.getName(), memintMember2.getName());
						dimension2.setDimensionType(DimensionType.EXPLICIT_MEMBER);
						dimensions.add(dimension2);
					}
				});
			});

				if (dimensions.stream().anyMatch(d -> d!=null))
				{
				dimensionsAll.add(dimensions);
			}
		});

		// Stops multiplying once the running size passes the limit, which keeps the long from
		// growing further. For example, sizes 300, 300 and 2 give 300, then 90000, which already
		// passes 75000, so the result stays 90000.
		Long cartesianSize = dimensionsAll.stream()
				.map(d -> (long) d.size())
				.reduce(1L, (currentSize, size) -> currentSize > DIMENSION_CARTESIAN_PRODUCT_LIMIT
						? currentSize : currentSize * size);
		
		if (cartesianSize >DIMENSION_CARTESIAN_PRODUCT_LIMIT ) {
			log.warn("Dimension cartesian product too large: {}. Role exclusions not processed", cartesianSize);
			
			// The key is built from all dimension child names, including those that produced no
			// candidates.
			String largeDimension = dimConcept.getChildren().stream()
				.map(dc -> dc.getName())
				.sorted()
				.collect(Collectors.joining(";"));
			
			log.info("Save large dimension: " + largeDimension);
			largeDimensions.add(largeDimension);
			largeDimensionHypercubes.add(new HypercubeDimensions(dimensionsAll, dimensionsDefault));
			return new ArrayList<>();
		}
			return MathUtils.cartesianProduct(dimensionsAll);
		}

	/**
	 * Поиск hypercube в книге
	 */
	private void findHypercubes(List<DimConcept> dimConcepts) {
		// Stops descending at a hypercube or axis arc and takes its nearest parent as the root
		// concept; every other node is searched through its children.
		for (DimConcept childrenConcept : dimConcepts) {
			if (childrenConcept.getArcrole() != null && childrenConcept.getArcrole().equals("all")) { // all  - OPEN HC
				addHypercube(childrenConcept.getNearParent(), childrenConcept, HypercubeType.ALL);
			} else if (childrenConcept.getArcrole() != null && childrenConcept.getArcrole().equals("Axis")) {
				addHypercube(childrenConcept.getNearParent(), childrenConcept, HypercubeType.ALL);
			} else if (childrenConcept.getArcrole() != null && childrenConcept.getArcrole().equals("notAll")) { // not all
				addHypercube(childrenConcept.getNearParent(), childrenConcept, HypercubeType.NOT_ALL);
			} else {
				findHypercubes(childrenConcept.getChildren());
			}
		}
	}

	private void addHypercube(DimConcept concept, DimConcept hcConcept, HypercubeType hypercubeType) {

		// The recursion can meet the same arc again when the input holds both a concept and its
		// descendants; this check keeps a single entry.
		Optional<HypercubeConcepts> existing = hypercubeConceptsList.stream().filter(hypercubeConcepts ->
			hypercubeConcepts.getRootConcept().getName().equals(concept.getName())
			&& hypercubeConcepts.getHypercube().getName().equals(hcConcept.getName())
			&& hypercubeConcepts.getHypercubeType().equals(hypercubeType)
		).findFirst();

		if (!existing.isPresent()) {
			hypercubeConceptsList.add(new HypercubeConcepts(hcConcept, concept, hypercubeType));
		}
		
	}

	/**
	 * Keeps null entries and drops a dimension whose member equals its default. For example,
	 * defaults {A=m0} turn [A=m0, B=m1] into [B=m1]. A null defaults map returns the input list
	 * itself.
	 */
	public static List<XbrlContextDimension> removeDefaultDimensions(List<XbrlContextDimension> dimensions, final Map<String, String> dimensionsDefault) {
		if (dimensionsDefault == null) return dimensions;
		List<XbrlContextDimension> filtered = dimensions
				.stream()
				.filter(d -> {
					if (d==null) {
						return true;
					}
					return !dimensionsDefault.containsKey(d.getDimension())
						|| !dimensionsDefault.get(d.getDimension()).equals(d.getMember());
				})
				.collect(Collectors.toList())
				;
		return filtered;
	}


	public Set<String> getLargeDimensions() {
		return largeDimensions;
	}

	public Set<HypercubeDimensions> getLargeDimensionHypercubes() {
		return largeDimensionHypercubes;
	}

}
