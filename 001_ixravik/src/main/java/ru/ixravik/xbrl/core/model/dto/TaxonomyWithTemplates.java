/*
 * A Taxonomy extended with the list of templates of its version; the constructor passes the given
 * taxonomy to the Taxonomy constructor and starts with an empty template list.
 */
package ru.ixravik.xbrl.core.model.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import ru.ixravik.xbrl.core.model_main.Taxonomy;
import ru.ixravik.xbrl.core.model_main.Template;

/**
 * Таксономия вместе с шаблонами печатных форм её версии.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class TaxonomyWithTemplates extends Taxonomy {

    /**
     * Equality and printing include the inherited fields, so two objects that are equal as
     * taxonomies still differ if their templates differ.
     */
    private List<Template> templates = new ArrayList<>();

    public TaxonomyWithTemplates(Taxonomy taxonomy) {
        super(taxonomy);
    }
}
