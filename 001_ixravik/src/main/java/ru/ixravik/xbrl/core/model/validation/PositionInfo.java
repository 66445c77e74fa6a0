package ru.ixravik.xbrl.core.model.validation;

import lombok.Data;

/**
 * Both fields are boxed and stay null until set, so callers must allow for an unknown position.
 */
@Data
public class PositionInfo {
    private Integer rowNumber; // Номер строки в файле
    private Integer elementNumber; // Номер тега в строке
}
