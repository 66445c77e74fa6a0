/*
 * Composite primary key of XbrlValue. Lombok's equals and hashCode cover all three fields, so two
 * values clash only when label, report and context all match.
 */
package ru.ixravik.xbrl.converter.model.xbrl_content;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Embeddable
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class XbrlValueId implements Serializable {

    @Column(length = 2048)
    private String elementLabel;

    private Long xbrlReportId;

    @Column(length = 8092)
    private String xbrlContextId;
}
