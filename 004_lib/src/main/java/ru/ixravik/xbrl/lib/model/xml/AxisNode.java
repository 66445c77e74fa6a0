/*
 * Wraps a detached DOM element whose tag is the axis name: one step on a context path.
 */
package ru.ixravik.xbrl.lib.model.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AxisNode {

    protected Element axis;

    public AxisNode(Document document, String axisName) {
        axis = document.createElement(axisName);
    }

    public String getAxisName() {
        return axis.getTagName();
    }
}
