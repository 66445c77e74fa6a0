/*
 * Mutable state for one XBRL instance being assembled. It collects contexts, facts and role names
 * in lists exposed directly through their getters, keeps a running context counter, and carries an
 * xpaths request plus a response map set later. Callers add to the lists through the returned
 * references.
 */
package ru.ixravik.xbrl.lib.model.xbrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import ru.ixravik.xbrl.lib.model.xpath.Request;

public class InstanceXbrl {

    /**
     * Starts at zero and only moves up by one through increaseContextCounter; nothing here resets
     * it.
     */
    private Integer contextCounter = 0;
    private String entryPoint;
    private String identifier;
    private final Request xPathsRequest;
    /**
     * Stays null until setXPathResponse is called, so readers must handle null.
     */
    private HashMap<String, String> xPathResponse;
    private final List<XbrlContext> contexts = new ArrayList<>();
    private final List<XbrlFact> facts = new ArrayList<>();
    private final List<String> roles = new ArrayList<>();

    public InstanceXbrl() {
        this.xPathsRequest = new Request();
    }

    public void increaseContextCounter(){
        contextCounter++;
    }

    /**
     * Scans facts in insertion order and returns the value of the first fact whose name equals
     * factName, so later duplicates are ignored. Returns null when none match or the list is
     * empty.
     */
    public String findFactValue(String factName){
        Optional<XbrlFact> fact = this.getFacts().stream()
                .filter(f -> f.getName().equals(factName))
                .findFirst();

        return fact.map(XbrlFact::getValue).orElse(null);
    }

    public Integer getContextCounter() {
        return contextCounter;
    }

    public String getEntryPoint() {
        return entryPoint;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Request getXPathsRequest() {
        return xPathsRequest;
    }

    public HashMap<String, String> getXPathResponse() {
        return xPathResponse;
    }

    public List<XbrlContext> getContexts() {
        return contexts;
    }

    public List<XbrlFact> getFacts() {
        return facts;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setEntryPoint(String entryPoint) {
        this.entryPoint = entryPoint;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setXPathResponse(HashMap<String, String> xPathResponse) {
        this.xPathResponse = xPathResponse;
    }

}
