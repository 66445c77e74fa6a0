/*
 * Maps one header cell: label, node names, order and constraints are child elements, while
 * identifiers and links to parent nodes are attributes.
 */
package ru.ixravik.xbrl.converter.model.tabfile;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class tableModelTableSetTableHeadersGroupCell {
    @XmlElement
    public String label;
    @XmlElement
    public String node;
    @XmlElement
    public String abstractNode;
    @XmlElement
    public String mergedNode;
    /**
     * Parsed as BigDecimal, so a fractional order value keeps its exact decimal digits.
     */
    @XmlElement
    public BigDecimal order;
    @XmlElement(name = "constraint")
    public tableModelTableSetTableHeadersGroupCellConstraint[] constraint;
    @XmlAttribute
    public String axis;
    @XmlAttribute
    public String definitionNodeId;
    @XmlAttribute
    public String id;
    @XmlAttribute
    public String nestId;
    /**
     * A Boolean wrapper, so an absent openMember attribute stays null rather than false.
     */
    @XmlAttribute
    public Boolean openMember;
    @XmlAttribute
    public String parentDefinitionNodeId;
    @XmlAttribute
    public String parentId;
    @XmlAttribute
    public String parentNestId;
    @XmlAttribute
    public String parentUniqueNodeId;
    @XmlAttribute
    public String uniqueNodeId;
    @XmlAttribute
    public String nodeTagSelector;
    /**
     * Bound to the hyphenated rc-code element, which cannot be a Java field name.
     */
    @XmlElement(name = "rc-code")
    public String rcCode;
}
