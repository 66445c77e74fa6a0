/*
 * Checked exception for HTTP 400 with reason DELTA_NOT_FOUND_EXCEPTION; it always carries a fixed
 * Russian message saying the uploaded package has no valid delta file.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "DELTA_NOT_FOUND_EXCEPTION")
public class DeltaNotFoundException extends Exception {
    public DeltaNotFoundException() {
        super("Корректный файл дельты не найден в загружаемом пакете. Убедитесь в наличии файла дельты, проверьте корректность его имени и содержимого");
    }
}
