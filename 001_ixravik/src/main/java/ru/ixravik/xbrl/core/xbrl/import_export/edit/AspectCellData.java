/*
 * Holds the aspects and value attributes of one template input cell, and picks aspects out of its
 * aspect list by type. Most lookups skip entries with a null type and keep the last match, so a
 * later entry of the same type overrides an earlier one. An instance is built from a list of
 * aspects or from an XbrlValue, which first unpacks its own aspect list if that list is null.
 * prepare and validate act on cellValue through the concept from getConcept. The build methods
 * turn the dimensions into a display string, a comparison string or a hash through
 * XbrlContextDimension.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.edit;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.core.service.import_export.CellValidator;
import ru.ixravik.xbrl.core.service.import_export.PeriodDates;
import ru.ixravik.xbrl.core.utils.AspectUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;

/** Данные для построения XBRL запроса относится к 1 входной ячейке шаблона**/
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class AspectCellData implements Serializable
{
    private static final Logger log = LoggerFactory.getLogger(AspectCellData.class);

	
	private Long roleId; // то есть идентификатор ссылки для связи шаблоном
	private String roleLabel; // наименование ссылки на шаблон
	/**
	 * Starts as an empty list, so lookups on a no-argument instance stream nothing and return null
	 * or an empty list.
	 */
	private List<AspectData> aspectDataList = new ArrayList<>();
	private String cellValue;
	private String address; // в этом и след полях конечные данные для построения запроса типа XbrlValue
	private String decimals;
	private String precision;
	private String unitId;
	private Long footnoteId; // если ячейка с привязанной сноской то тут идентификатор этой сноски
	private Integer footnoteCount;
	private boolean merged; // признак объединенной ячейки
	private boolean isAbstractNode; // признак абстрактного узла
	private Integer RowNum;


	public AspectCellData(List<AspectData> aspectDataList) {
		this.aspectDataList = aspectDataList;
	}

	/**
	 * Decimals and precision become strings, and a null stays null. The aspect list is taken from
	 * the XbrlValue after unpacking, so the value's aspects decide what the getters below find.
	 */
	public AspectCellData(XbrlValue xbrlValue) {
		this.setCellValue(xbrlValue.getValue());
		this.setDecimals(xbrlValue.getDecimals() != null ? xbrlValue.getDecimals().toString() : null);
		this.setPrecision(xbrlValue.getPrecision() != null ? xbrlValue.getPrecision().toString() : null);
		this.setUnitId(xbrlValue.getXbrlUnit());
		if (xbrlValue.getAspectDataList() == null) {
			xbrlValue.unpackAspectDataList();
		}
		this.setAspectDataList(xbrlValue.getAspectDataList());
	}


	@JsonIgnore
	public AspectData getPeriodAspect(){
		// reduce((a,b)->b) keeps the last match. With two PERIOD entries the second is returned,
		// and with none the result is null.
		Optional<AspectData> periodAspect =  aspectDataList.stream()
				.filter(a -> a.getType() != null)
				.filter(a -> a.getType().equals(AspectType.PERIOD))
				.reduce((a,b)->b);
		return periodAspect.orElse(null);
	}

	@JsonIgnore
	public AspectData getConcept() {
		// Takes the last CONCEPT whatever its tag. Use getConceptByTag when tagged concepts must
		// be told apart.
		return getConceptByStream(aspectDataList.stream());
	}

	@JsonIgnore
	public AspectData getTagLabel() {
		Optional<AspectData> aspectDataOptional =  aspectDataList.stream()
				.filter(a -> a.getType() != null)
				.filter(a -> a.getType().equals(AspectType.TAG_LABEL))
				.reduce((a,b)->b);
		return aspectDataOptional.orElse(null);
	}

	/*
	* таг это набор вида div_tag;v_tag;k_tag. div_tag это всегда пусто. Нужно отфильтровать значение v_tag k_tag
	*  иногда концепт берется не по наименованию из labels xsd, а из label этого концепта в linkbase. Именно этот фильтр и работает в этом случае
	*/

	@JsonIgnore
	public AspectData getConceptByTag(String tag) {
		AspectData d = null;
		if (tag != null) { // сначала пытаемся найти концепт по параметру tag и только если не находим берем последний концепт без тега
			Optional<AspectData> aspectDataOptional = aspectDataList.stream()
					.filter(a -> a.getType() != null)
					.filter(a -> a.getType().equals(AspectType.CONCEPT))
					.filter(a -> tag.equals(a.getTag()))
					.reduce((a, b) -> b);
			d = aspectDataOptional.orElse(null);
		}
		if (d != null) {
			return d;
		}

		// Fallback is the last CONCEPT whose tag is null, so a concept carrying a different tag is
		// never returned. For tag "v_tag" and concepts [A with no tag, B tagged "k_tag"], the
		// result is A.
		Optional<AspectData> aspectDataOptional = aspectDataList.stream()
				.filter(a -> a.getType() != null)
				.filter(a -> a.getType().equals(AspectType.CONCEPT))
				.filter(a -> a.getTag() == null)
				.reduce((a,b)->b);
		return aspectDataOptional.orElse(null);
	}

	@JsonIgnore
	public static AspectData getConceptByStream(Stream<AspectData> stream) {
		Optional<AspectData> aspectDataOptional =  stream
				.filter(a -> a.getType() != null)
				.filter(a -> a.getType().equals(AspectType.CONCEPT))
				.reduce((a,b)->b);
		return aspectDataOptional.orElse(null);
	}

	@JsonIgnore
	public static AspectData getLastDimensionByStream(Stream<AspectData> stream) {
		Optional<AspectData> aspectDataOptional =  stream
				.filter(a -> a.getType() != null)
				.filter(a -> a.getType().equals(AspectType.DIMENSION))
				.reduce((a,b)->b);
		return aspectDataOptional.orElse(null);
	}


	@JsonIgnore
	public List<AspectData> getDimensions() {
		return getDimensionsByStream(aspectDataList.stream());
	}

	@JsonIgnore
	public static ConceptDimensionsAspectData getConceptAndDimensionsByStream(Stream<AspectData> aspectDataList) {
		// A null stream gives an empty holder. Each CONCEPT overwrites the previous one, so the
		// last concept wins. Dimensions are added in stream order with duplicate aspects kept,
		// unlike getDimensionsByStream.
		ConceptDimensionsAspectData conceptDimensionsAspectData = new ConceptDimensionsAspectData();
		if (aspectDataList == null) {
			return conceptDimensionsAspectData;
		}
		aspectDataList.forEach(aspectData -> {
			AspectType type = aspectData.getType();
			if (type == null) {
				return;
			}
			switch (type) {
				case DIMENSION -> conceptDimensionsAspectData.getDimensionList().add(aspectData);
				case CONCEPT -> conceptDimensionsAspectData.setConcept(aspectData);
				default -> {}
			}
		});
		return conceptDimensionsAspectData;
	}

		/**
		 * Because of the deduplication step, the returned order does not follow the input order.
		 */
		@JsonIgnore
		public static List<AspectData> getDimensionsByStream(Stream<AspectData> stream) {
		List<AspectData> dimensions = stream
				.filter(a -> a.getType() != null)
				.filter(a -> a.getType().equals(AspectType.DIMENSION))
				.collect(Collectors.toList());
		/* Убираем возможные дубли измерений: для каждого аспекта остается последнее измерение */
		return removeDimensionDuplicates(dimensions);
	}

	/**
	 * A cell with no concept always passes. Otherwise the pattern check runs only if the xsd type
	 * check passes, because && short-circuits.
	 */
	public boolean validate() {
		AspectData concept = this.getConcept();
		if (concept != null) {
			return CellValidator.validateSafe(cellValue, concept.getXsdType()) &&
				   CellValidator.validatePattern(cellValue, concept.getPattern());
		}
		return true;
	}

	/**
	 * Для концепта типа decimal заменяет запятые в значении ячейки на точки
	 */
	public void prepare() {
		AspectData concept = this.getConcept();
		if (concept != null) {
			String type = concept.getXsdType();
			// replaceAll swaps every comma, so "1,5" becomes "1.5". This applies only when the
			// concept's xsd type is exactly "decimal".
			if (type != null && type.equals("decimal") && cellValue != null) {
				cellValue = cellValue.replaceAll(",",".");
			}
		}
	}

	private static List<AspectData> removeDimensionDuplicates(List<AspectData> aspectData) {
		Map<String, AspectData> map = new HashMap<>();
		// The map is keyed by aspect name and later puts overwrite earlier ones, so the last
		// dimension per aspect wins. [X=a, Y=b, X=c] gives X=c and Y=b, in HashMap iteration order
		// rather than input order.
		aspectData.forEach(d -> map.put(d.getAspect(), d));
		return map.keySet().stream().map(k -> map.get(k)).collect(Collectors.toList());
	}

	/*
	* Строка пригодная для сравнения между собой.
	*  Получаем текстовое название концепта, текстовое представления измерений и текстовое значение периода в зависимости от типа периода.
	* */
	public String buildCompareAspectString(Map<String, String> dimensionsDefault) {
		AspectData concept = this.getConcept();
		// A missing concept gives an empty name, so the format string still yields three
		// space-separated parts.
		String conceptName = Optional.ofNullable(concept).map(AspectData::getAspectValue).orElse("");
		String dimensionsString = buildDimensionStringWithoutDefault(dimensionsDefault);
		PeriodDates periodDates = null;
		// The default period dates are worked out from the whole cell first. They are then passed
		// in as the fallback when choosing the period for the concept.
		PeriodDates defaultPeriodDates = AspectUtils.getDefaultPeriodDates(this);
		periodDates = AspectUtils.getPeriodDatesForConceptOrDefault(this.getAspectDataList(), concept, defaultPeriodDates);
		String periodString = periodDates.formatDate();
		return String.format("%s %s %s", conceptName, dimensionsString, periodString);
	}

	public String buildDimensionString() {
		List<AspectData> dimensions = getDimensions();
		List<XbrlContextDimension> xbrlContextDimensions = XbrlContextDimension.buildFromAspectDataList(dimensions);
		return XbrlContextDimension.dimensionsToString(xbrlContextDimensions);
	}

	public String buildDimensionStringWithoutDefault(Map<String, String> dimensionsDefault) {
		List<AspectData> dimensions = getDimensions();
		// Dimensions are filtered through removeDefaultDimensions with the given map before they
		// are formatted. This variant is the one buildCompareAspectString uses.
		dimensions = XbrlContextDimension.removeDefaultDimensions(dimensions, dimensionsDefault);
		List<XbrlContextDimension> xbrlContextDimensions = XbrlContextDimension.buildFromAspectDataList(dimensions);
		return XbrlContextDimension.dimensionsToString(xbrlContextDimensions);
	}

	public String buildDimensionHash() {
		List<AspectData> dimensions = getDimensions();
		List<XbrlContextDimension> xbrlContextDimensions = XbrlContextDimension.buildFromAspectDataList(dimensions);
		return XbrlContextDimension.dimensionToHash(xbrlContextDimensions);
	}


	public boolean hasDimension(String d) {
		// Checks the deduplicated dimensions, matching d against each aspect name.
		return getDimensions().stream().anyMatch(a -> a.getAspect().equals(d));
	}

	public String toShortString() {
		Optional<AspectData> concept = Optional.ofNullable(getConcept());
		String conceptValue = concept.map(AspectData::getAspectValue).orElse("");

		AspectData periodAspect = getPeriodAspect();
		Optional<AspectData> period = Optional.empty();
		if (periodAspect != null) {
			period = Optional.of(periodAspect);
		}
		String periodValue = period.map(AspectData::getAspectValue).orElse("");

		// A null concept or period prints as an empty string. A null cellValue prints as "null"
		// through String.format, and the result ends with a trailing space.
		return String.format("Value %s concept %s period %s dimensions %s ",
				cellValue,
				conceptValue,
				periodValue,
				buildDimensionString()
		);
	}
}
