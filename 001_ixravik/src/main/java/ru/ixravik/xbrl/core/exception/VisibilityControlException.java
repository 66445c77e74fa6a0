/*
 * Unchecked subtype of IllegalStateException whose message may name an XBRL variable.
 */
package ru.ixravik.xbrl.core.exception;

import ru.ixravik.xbrl.core.model.arelle.variables.XbrlVariable;

public class VisibilityControlException extends IllegalStateException {
    public VisibilityControlException(String s) {
        super(s);
    }

    /**
     * With s "Bad. ", name a and label L, the message is "Bad. Variable $a (L): "; xbrlVariable
     * must not be null.
     */
    public VisibilityControlException(String s, XbrlVariable xbrlVariable) {
        super(s + String.format("Variable $%s (%s): ", xbrlVariable.getName(), xbrlVariable.getLabel()));
    }
}
