package ru.ixravik.xbrl.core.model.tableLinkBase;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;

/**
 * Ячейка заголовка таблицы (узел одной из осей).
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class HeaderCell {

	// Текст хидера
	private String labLabel;
	// ID узла
	private String id;
	// ID родительского узла
	private String parentId;
	
	// ID для сортировки
	private String sortId;
	// Тип узла
	private NodeType nodeType = NodeType.RULE;
	
	// координаты для ячейки
	private List<AspectData> aspectDataList = new ArrayList<>();
	   
	// признак, что эта нода - абстрактная.
	private boolean abstractNode;
	// признак, что нужно объединить эту ячейку с вышестоящей по оси ноде
	private boolean mergedNode;

	private String nodeTagSelector;
	private Float order;

	private String definitionNodeId;
	private String parentDefinitionNodeId;
	private String groupDefinitionNodeId;
	
	
	private String uniqueNodeId;
	private String parentUniqueNodeId;
	private String axis;
	private String nestId;
	private String parentNestId;
	private String unitRole;
	private String rcCode;

	private String conceptName;

	private List<Float> orders = new LinkedList<>();
	public HeaderCell() {}

	/**
	 * Ignored in JSON so this alias of mergedNode is not written out as a second property.
	 */
	@JsonIgnore
	public boolean isMerged() {
		return isMergedNode();
	}
	
	// порядок узла, 1 если не задан
	@JsonIgnore
	public Float getOrderSafe() {
		// Falls back to 1 when no order is set, so the result is never null: an order of 2.5 gives
		// 2.5, a missing one gives 1.
		return order != null ? order.floatValue() : 1f;
	}
	
	/**
	 * Collected into a set, so repeated concept values appear once; an empty aspect list gives an
	 * empty set.
	 */
	@JsonIgnore
	public Set<String> getConcepts(){
		return aspectDataList.stream()
				.filter(AspectData::isConcept)
				.map(AspectData::getAspectValue)
				.collect(Collectors.toSet());
	}
}
