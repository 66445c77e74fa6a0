/*
 * Holds the nsi child of one req_nsi entry, which JAXB binds through Lombok's getter and setter.
 */
package ru.ixravik.delta.pped.model.xml.metadata;

import lombok.Data;

@Data
public class MetaReqNSI {
    private MetaNSI nsi;
}
