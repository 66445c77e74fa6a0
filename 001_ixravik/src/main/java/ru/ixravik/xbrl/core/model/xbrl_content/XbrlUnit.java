package ru.ixravik.xbrl.core.model.xbrl_content;

import java.util.Arrays;
import java.util.List;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Transient;

import lombok.Data;

@Data
@Entity
public class XbrlUnit {
    @EmbeddedId
    private XbrlUnitId xbrlUnitId = new XbrlUnitId();
    private String measure;
    private String numeratorMeasure;
    private String denominatorMeasure;
    @Transient
    private String rawContent;
    
    @Transient 
    public String getContent() {
        // With measure unset, e.g. "USD" over "SHARES" reads "USD / SHARES".
        return measure != null ? measure : numeratorMeasure + " / " + denominatorMeasure;
    }
    
    // A value of the form "numerator / denominator" is stored as a ratio, anything else as a single measure
    @Transient 
    public void setContent(String content) {
        this.rawContent = content;
        // Whitespace around the slash is optional: "a/b" and "a / b" split alike.
        if (content.contains("/")) {
            String [] splitted = content.split("\\s*/\\s*");
            this.measure = null;
            this.numeratorMeasure = splitted[0];
            this.denominatorMeasure = splitted[1];
        } else {
            this.measure = content;
        }
    }
    
    /**
     * Matching is case-sensitive; any other id, null included, counts as monetary.
     */
    public static boolean isMonetary(XbrlUnit xbrlUnit) {
        List<String> nonMonetary = Arrays.asList("PURE", "SHARES");
        return !nonMonetary.contains(xbrlUnit.getXbrlUnitId().getUnitId());
    }
    
}
