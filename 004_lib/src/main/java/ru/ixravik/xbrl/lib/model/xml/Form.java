/*
 * Holds one form of the report: a detached element named after the form in the header's document,
 * plus the branches and facts nodes built under it. createBranch adds axis elements below the form
 * element and registers the branch's FactsNode through addFactsNode. The form element is attached
 * to the header only when the report is built.
 */
package ru.ixravik.xbrl.lib.model.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Form {
    private final List<ContextBranch> branches;
    private final List<FactsNode> factsNodes;
    private final Header header;
    private final Document document;
    private final Element formElement;

    public Form(Header header, String formName) {
        this.document = header.getHeader().getOwnerDocument();
        this.header = header;
        this.formElement =  document.createElement(formName);
        branches = new ArrayList<>();
        factsNodes = new ArrayList<>();
    }

    public ContextBranch createBranch(Stack<AxisNode> axeNodes) {
        ContextBranch branch = new ContextBranch(this, axeNodes);
        branches.add(branch);
        return branch;
    }

    public void addFactsNode(FactsNode factsNode) {
        this.factsNodes.add(factsNode);
    }

    public List<ContextBranch> getBranches() {
        return branches;
    }

    public List<FactsNode> getFactsNodes() {
        return factsNodes;
    }

    public Header getHeader() {
        return header;
    }

    public Document getDocument() {
        return document;
    }

    public Element getFormElement() {
        return formElement;
    }
}
