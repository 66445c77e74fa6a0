package ru.ixravik.xbrl.core.controller.import_export;

import lombok.Data;

/**
 * Параметры проверки производительности.
 */
@Data
public class PerformanceCheckStruct {

    /**
     * Путь к проверяемым файлам
     */
    private String path;

    /**
     * Версия таксономии
     */
    private String taxonomyVersion;

    /**
     *  Способ обработки несовместимых отчетов
     */
    private int incompatibleReportsProcessType;

    /** Разрешение на перезапись ранее сохраненных файлов */
    private boolean allowOverwriteFile;

    /** Признак проверки различий списков отчетов */
    private boolean checkReportListsDiff;
}
