/*
 * Values for an XSD attribute's use setting, whose toString gives the lowercase text written into
 * the schema.
 */
package ru.ixravik.xbrl.lib.model.xsd;

public enum AttributeUse {
  REQUIRED {
    @Override
    public String toString() {
      return "required";
    }
  },
  OPTIONAL {
    @Override
    public String toString() {
      return "optional";
    }
  }
}
