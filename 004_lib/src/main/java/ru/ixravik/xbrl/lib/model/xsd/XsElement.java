/*
 * Wraps a DOM element created for an XML Schema construct and fills its attributes from
 * XsAttributes. The element comes from the given Document but is not attached to it; callers take
 * it from getElement to insert it.
 */
package ru.ixravik.xbrl.lib.model.xsd;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.ixravik.xbrl.lib.dto.RestrictionType;

public class XsElement {

  private final Element element;

  /**
   * Complex and simple types also get the xmlns:xs declaration so they carry the schema namespace
   * when used alone.
   */
  public XsElement(Document document, ElementType elementName) {
    element = document.createElement(elementName.toString());
    if (elementName.equals(ElementType.COMPLEX)
        || elementName.equals(ElementType.SIMPLE))
      appendAttribute("xmlns:xs", "http://www.w3.org/2001/XMLSchema");
  }

  public XsElement(Document document, ElementType elementName, XsAttributes xsAttributes) {
    this(document, elementName);
    setXsAttributes(xsAttributes);
  }

  /**
   * Tag name comes from the restriction type's toString, with no namespace attribute added.
   */
  public XsElement(Document document, RestrictionType restriction) {
    element = document.createElement(restriction.toString());
  }

  /**
   * Null input or null fields add nothing; returning this allows chaining after construction.
   */
  public XsElement setXsAttributes(XsAttributes xsAttributes) {
    if (xsAttributes != null) {
      if (xsAttributes.getName() != null)
        appendAttribute("name", xsAttributes.getName());
      if (xsAttributes.getType() != null)
        appendAttribute("type", xsAttributes.getType());
      if (xsAttributes.getFixed() != null)
        appendAttribute("fixed", xsAttributes.getFixed());
      if (xsAttributes.getXpath() != null)
        appendAttribute("xpath", xsAttributes.getXpath());
      if (xsAttributes.getUse() != null)
        appendAttribute("use", xsAttributes.getUse().toString());
      if (xsAttributes.getMinOccurs() != null)
        appendAttribute("minOccurs", xsAttributes.getMinOccurs().toString());
      if (xsAttributes.getMaxOccurs() != null)
        appendAttribute("maxOccurs",
            xsAttributes.getMaxOccurs() != Integer.MAX_VALUE
                ? xsAttributes.getMaxOccurs().toString()
                : "unbounded");
    }
    return this;
  }

  /**
   * Returns the DOM element rather than this wrapper, so further XsElement calls cannot be chained
   * on the result.
   */
  public Element appendAttribute(String attributeName, String attributeValue) {
    element.setAttribute(attributeName, attributeValue);
    return element;
  }

  public Element getElement() {
    return element;
  }

}
