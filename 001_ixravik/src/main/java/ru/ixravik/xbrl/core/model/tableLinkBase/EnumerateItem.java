package ru.ixravik.xbrl.core.model.tableLinkBase;

import java.io.Serializable;

import lombok.Data;

/**
 * Элемент перечисления (enumerate) ячейки: член, его метка, порядок и документация.
 */
@Data
public class EnumerateItem implements Serializable {
    private String label;
    private String member;
    private float order;
    private String documentation;
}
