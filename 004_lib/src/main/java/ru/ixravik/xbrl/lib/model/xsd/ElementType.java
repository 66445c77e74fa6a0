/*
 * Names of XML Schema constructs with the xs prefix; XsElement passes toString of a value to
 * createElement as the tag name. COMPLEX and SIMPLE are the two kinds for which XsElement also
 * adds the xmlns:xs declaration, so standalone type fragments carry the schema namespace.
 */
package ru.ixravik.xbrl.lib.model.xsd;

public enum ElementType {
  ELEMENT {
    @Override
    public String toString() {
      return "xs:element";
    }
  },
  ATTRIBUTE {
    @Override
    public String toString() {
      return "xs:attribute";
    }
  },
  SEQUENCE {
    @Override
    public String toString() {
      return "xs:sequence";
    }
  },
  COMPLEX {
    @Override
    public String toString() {
      return "xs:complexType";
    }
  },
  SIMPLE {
    @Override
    public String toString() {
      return "xs:simpleType";
    }
  },
  /**
   * Holds facets such as PATTERN, ENUMERATION, MAX_LENGTH and FRACTION_DIGITS.
   */
  RESTRICTION {
    @Override
    public String toString() {
      return "xs:restriction";
    }
  },
  PATTERN {
    @Override
    public String toString() {
      return "xs:pattern";
    }
  },
  ANNOTATION {
    @Override
    public String toString() {
      return "xs:annotation";
    }
  },
  ENUMERATION {
    @Override
    public String toString() {
      return "xs:enumeration";
    }
  },
  MAX_LENGTH {
    @Override
    public String toString() {
      return "xs:maxLength";
    }
  },
  SIMPLE_CONTENT {
    @Override
    public String toString() {
      return "xs:simpleContent";
    }
  },
  EXTENSION {
    @Override
    public String toString() {
      return "xs:extension";
    }
  },
  /**
   * In XML Schema an identity constraint holds one selector and one or more fields, given here by
   * SELECTOR and FIELD.
   */
  UNIQUE {
    @Override
    public String toString() {
      return "xs:unique";
    }
  },
  FIELD {
    @Override
    public String toString() {
      return "xs:field";
    }
  },
  SELECTOR {
    @Override
    public String toString() {
      return "xs:selector";
    }
  },
  FRACTION_DIGITS {
    @Override
    public String toString() {
      return "xs:fractionDigits";
    }
  },
  CHOICE {
    @Override
    public String toString() {
      return "xs:choice";
    }
  },
  DOCUMENTATION {
    @Override
    public String toString() {
      return "xs:documentation";
    }
  }
}
