/*
 * Composite key for XbrlValue that combines element label, report id and context id, with the
 * label and context columns sized for long strings.
 */
package ru.ixravik.xbrl.core.model.xbrl_content;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Embeddable
public class XbrlValueId implements Serializable {

    @Column(length = 2048)
    private String elementLabel;
    private Long xbrlReportId;

    @Column(length = 8092)
    private String xbrlContextId;

}
