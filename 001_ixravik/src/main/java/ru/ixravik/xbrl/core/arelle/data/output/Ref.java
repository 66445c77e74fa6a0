package ru.ixravik.xbrl.core.arelle.data.output;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * One entry of the "refs" column of the Arelle log: a reference to the element of the document.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Ref {
    private String href;
    private Integer sourceLine;
}
