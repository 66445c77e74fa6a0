package ru.ixravik.xbrl.core.model.interaction;

/** Статус обработки файла с разметкой
 */
public enum ImportProcessStatus {
    /**
     * Declaration order fixes each ordinal(), so reordering shifts those numbers.
     */
    NEW, IN_PROGRESS, FAIL, SUCCESS;
}
