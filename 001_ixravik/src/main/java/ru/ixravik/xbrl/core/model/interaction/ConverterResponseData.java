package ru.ixravik.xbrl.core.model.interaction;

import lombok.Data;

/**
 * Результат преобразования для выдачи: имя файла и его содержимое.
 */
@Data
public class ConverterResponseData {
    private String fileName;
    private byte[] fileBytes;
}
