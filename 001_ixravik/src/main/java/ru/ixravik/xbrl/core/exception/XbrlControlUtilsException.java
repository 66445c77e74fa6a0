/*
 * Unchecked subtype of IllegalStateException; the second constructor appends "Variable $name
 * (label): " after s and needs a non-null variable.
 */
package ru.ixravik.xbrl.core.exception;

import ru.ixravik.xbrl.core.model.arelle.variables.XbrlVariable;

public class XbrlControlUtilsException extends IllegalStateException {
    public XbrlControlUtilsException(String s) {
        super(s);
    }

    public XbrlControlUtilsException(String s, XbrlVariable xbrlVariable) {
        super(s + String.format("Variable $%s (%s): ", xbrlVariable.getName(), xbrlVariable.getLabel()));
    }
}
