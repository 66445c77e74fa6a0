/*
 * Holds a package's outgoing number, document date, pack info, and metadata and entry-point
 * versions, with Lombok-generated accessors.
 */
package ru.ixravik.delta.pped.model;

import java.util.Date;

import lombok.Data;

@Data
public class XbrlPackageRequisites {
    String outgoingNumber;
    Date documentDate;
    String packInfo;
    public String metadataVersion;
    public String descriptionMetadataVersion;
    public String entryPointPath;
    public String entryPointVersion;
}
