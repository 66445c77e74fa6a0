/*
 * Wraps package requisites in a single public, mutable field.
 */
package ru.ixravik.delta.pped.model.dto;

import ru.ixravik.delta.pped.model.XbrlPackageRequisites;

public class DtoPackageCreation {
    public XbrlPackageRequisites requisites;
}
