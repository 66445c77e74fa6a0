/*
 * Fieldless value type: any two instances compare equal unless a subclass's canEqual refuses, and
 * every instance hashes to 1.
 */
package ru.ixravik.xbrl.core.model.tableLinkBase;

public class FilterAxisValue {

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof FilterAxisValue)) return false;
        final FilterAxisValue other = (FilterAxisValue) o;
        if (!other.canEqual(this)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof FilterAxisValue;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // With no fields to mix in, the seed 1 is returned unchanged.
        return result;
    }

    public String toString() {
        return "FilterAxisValue()";
    }
}
