package ru.ixravik.xbrl.converter.model.tableLinkBase.ui;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok builds the all-args constructor in field order, so reordering fields changes its argument
 * order.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Fact {
    /*
    Класс Экрана, предназначен для передачи в ОВПО только тех данных, которые нужны UI
     */
    private String value;
    private boolean disabled; // Поле ввода отключено (редактированию не подлежит), для ячеек содержащих заголовки
    /**
     * Boxed types, so decimals, precision and footnoteCount may be null when not set.
     */
    private Integer decimals;
    private Integer precision;
    private String unitId;
    private Integer footnoteCount; // количество сносок
}
