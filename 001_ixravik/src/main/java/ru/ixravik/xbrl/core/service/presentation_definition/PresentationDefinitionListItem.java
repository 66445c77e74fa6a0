package ru.ixravik.xbrl.core.service.presentation_definition;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.apache.commons.lang3.tuple.Pair;

import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;

/**
 * предназанчен для заполнения элементами списка на основании линии представления данных (роли)
 */
@Data
public class PresentationDefinitionListItem {

    // concept - пара (id concept, value concept)
    public Pair<String,String> concept;
    /**
     * Starts as an empty list, so dimensions can be added without a null check.
     */
    public List<XbrlContextDimension> xbrlContextDimensions = new ArrayList<>();
    /**
     * Stays null until a value is assigned.
     */
    public XbrlValue xbrlValue;

    public PresentationDefinitionListItem() {
    }
}
