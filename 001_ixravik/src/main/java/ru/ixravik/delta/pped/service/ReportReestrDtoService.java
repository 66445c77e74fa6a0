package ru.ixravik.delta.pped.service;

import java.util.List;

import ru.ixravik.delta.pped.model.dto.DtoReportReestr;

/**
 * Записи реестра отчетов в представлении для фронта.
 */
public interface ReportReestrDtoService {

    List<DtoReportReestr> getAllReportEntries();

    /**
     * Записи, путь к xsd которых оканчивается на "/" + type, новые первыми.
     */
    List<DtoReportReestr> getReportEntriesByXsdName(String type);

    /**
     * Закрывает или вновь открывает последнюю запись пакета и возвращает записи той же формы.
     */
    List<DtoReportReestr> switchReportClosed(String packageFileName);
}
