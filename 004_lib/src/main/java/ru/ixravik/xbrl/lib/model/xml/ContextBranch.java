/*
 * Places one context path into a form's element tree, reusing matching elements already there, and
 * ties the path to the FactsNode that holds its facts. The constructor pops the AxisNode stack
 * from the outermost node down and matches each node against the children of the current parent. A
 * branch whose whole path already existed shares the FactsNode of an earlier branch with the same
 * key.
 */
package ru.ixravik.xbrl.lib.model.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.ixravik.xbrl.lib.utils.XmlUtil;

public class ContextBranch {

    private final Form parentForm;
    private FactsNode factsNode;
    private final List<AxisNode> axeNodes;
    /**
     * Axis names along the path, joined with no separator; typed nodes also add their attribute
     * name and value. Branches with equal keys share one FactsNode.
     */
    private String key = "";
    public ContextBranch(Form form, Stack<AxisNode> axeNodes) {
        this.parentForm = form;
        this.axeNodes = new ArrayList<>();
        boolean isFactNodeCanExist = false;
        Element parentElement = form.getFormElement();
        Element element = parentElement;
        // An empty stack leaves element at the form element, so facts go straight into the form.
        while (!axeNodes.empty()) {
            AxisNode axisNode = axeNodes.pop();
            this.axeNodes.add(axisNode);
            key += axisNode.getClass() == TaxisNode.class ? axisNode.getAxisName() +
                    ((TaxisNode) axisNode).getAttrName() + ((TaxisNode) axisNode).getAttrValue()
                    : axisNode.getAxisName();
            element = axisNode.axis;
            Element existingChild = getChildElement(parentElement, axisNode);
            if (existingChild != null) {
                element = existingChild;
                parentElement = existingChild;
                // Repointing the node keeps getAxeNodes in step with the elements actually in the
                // tree.
                axisNode.axis = existingChild; // меняем на существующий узел
                isFactNodeCanExist = true;
            } else {
                if (axisNode.getClass().equals(TaxisNode.class)) {
                    TaxisNode taxisNode = (TaxisNode) axisNode;
                    element.setAttribute(taxisNode.getAttrName(), taxisNode.getAttrValue());
                }
                parentElement.appendChild(element);
                parentElement = element;
                // A newly appended element has no children, so every later step is new as well;
                // the flag is therefore true only when the whole path was reused.
                isFactNodeCanExist = false;
            }
        }

        // If no branch with this key is found, a new FactsNode is made on the deepest element and
        // registered with the form.
        if (isFactNodeCanExist) factsNode = findFactNode();
        if (factsNode == null) {
            factsNode = new FactsNode(this, element);
            parentForm.addFactsNode(factsNode);
        }
    }


    /**
     * Returns the last FactsNode in the form's list whose branch key equals this key, or null.
     */
    private FactsNode findFactNode() {
        FactsNode res = null;
        for (FactsNode fn : parentForm.getFactsNodes()
                .stream()
                .filter(fn -> fn.getParentBranch().key.equals(this.key))
                .collect(Collectors.toList())) {
            res = fn;
        }
        return res;
    }

    /**
     * A plain axis matches a child with the same tag and no attributes at all. A typed axis
     * matches a child with the same tag whose attribute of that name has the same value; other
     * attributes are ignored.
     */
    private Element getChildElement(Element parentElement, AxisNode childAxis) {
        NodeList nodeList = parentElement.getChildNodes();
        return (Element) XmlUtil.asList(nodeList).
                stream().
                filter(nd -> nd.getNodeType() == Node.ELEMENT_NODE &&
                        ((Element) nd).getTagName().equals(childAxis.getAxisName()) && (
                                (!nd.hasAttributes() && childAxis.getClass() == AxisNode.class) ||
                                        (
                                        childAxis.getClass().equals(TaxisNode.class) && ((Element) nd).hasAttribute(((TaxisNode) childAxis).getAttrName()) &&
                                        ((Element) nd).getAttribute(((TaxisNode) childAxis).getAttrName()).equals(((TaxisNode) childAxis).getAttrValue()))))
                .findFirst().orElse(null);
    }


    public Form getParentForm() {
        return parentForm;
    }

    public FactsNode getFactsNode() {
        return factsNode;
    }

    public List<AxisNode> getAxeNodes() {
        return axeNodes;
    }

    public String getKey() {
        return key;
    }
}
