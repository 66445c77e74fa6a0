/*
 * JAXB root element labelRoles wrapping a list of LabelRole entries that starts empty, not null.
 */
package ru.ixravik.xbrl.core.model.label_linkbase;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@Data
@XmlRootElement(name = "labelRoles")
public class LabelRoles {

    private List<LabelRole> labelRole = new ArrayList<>();
}
