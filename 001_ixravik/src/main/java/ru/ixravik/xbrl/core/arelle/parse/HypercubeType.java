/*
 * The two hypercube kinds, ALL and NOT_ALL, used by HypercubeConcepts and HypercubePath.
 */
package ru.ixravik.xbrl.core.arelle.parse;

public enum HypercubeType {
    ALL,
    NOT_ALL
}
