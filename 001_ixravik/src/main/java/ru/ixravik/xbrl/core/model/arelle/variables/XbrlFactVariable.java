/*
 * JPA entity, mapped to the table XbrlFactVariable, that adds columns for facts to the fields it
 * inherits from XbrlVariable. It has a generated id, a many-to-one link to its XbrlBaseControl
 * through the control_id column, and plain string columns for the concept, the dimensions and a
 * fallback value. VisibilityControlUtils.getRule copies conceptExpression into a rule's field.
 */
package ru.ixravik.xbrl.core.model.arelle.variables;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import ru.ixravik.xbrl.core.model.frontControls.XbrlBaseControl;

@Entity
@Table(name = "XbrlFactVariable")
@Data
public class XbrlFactVariable extends XbrlVariable {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@ManyToOne
	@JoinColumn(name = "control_id")
	private XbrlBaseControl xbrlBaseControl;
	
	@Column
	private String conceptName;
	
	@Column
	private String conceptExpression;
	
	@Column
	private String conceptLabel;
	
	@Column
	private String typedDimension;
	
	@Column
	private String explicitDimension;
	
	@Column
	private String fallBackValue;

}
