/*
 * Checked exception for HTTP 400 with reason MAPPING_NOT_FOUND_EXCEPTION; it always carries a
 * fixed Russian message saying the uploaded package has no valid mapping file.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "MAPPING_NOT_FOUND_EXCEPTION")
public class MappingNotFoundException extends Exception {
    public MappingNotFoundException() {
        super("Корректный файл маппинга не найден в загружаемом пакете. Убедитесь в наличии файла маппинга, проверьте корректность его имени и содержимого");
    }
}
