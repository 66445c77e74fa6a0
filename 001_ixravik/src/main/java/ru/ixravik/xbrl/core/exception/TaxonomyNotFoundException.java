/*
 * Extends ConverterException and maps to 404; getLocalizedMessage ignores any stored message and
 * always returns a fixed Russian text saying the taxonomy was not found.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.NOT_FOUND, reason = "TAXONOMY_NOT_FOUND")
public class TaxonomyNotFoundException extends ConverterException{

    @Override
    public String getLocalizedMessage() {
        return "Таксономия не найдена. ";
    }

}
