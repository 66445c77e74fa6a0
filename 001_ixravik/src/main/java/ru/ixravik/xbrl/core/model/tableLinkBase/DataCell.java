package ru.ixravik.xbrl.core.model.tableLinkBase;

import lombok.Data;

/**
 * Ячейка таблицы из вывода Arelle: значение факта, период, концепт и координаты x, y, z.
 */
@Data
public class DataCell {
    private String factValue;
    private String period;
    private String concept;
    private String x;
    private String y;
    private String z;
}
