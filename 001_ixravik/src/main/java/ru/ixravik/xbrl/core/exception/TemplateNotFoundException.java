/*
 * Checked exception mapped to 400; its constructor fixes a Russian message saying no valid
 * template file is in the uploaded package and asking the user to check its presence, name and
 * content.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "TEMPLATE_NOT_FOUND_EXCEPTION")
public class TemplateNotFoundException extends Exception {

	public TemplateNotFoundException() {
		super("Корректный файл шаблона не найден в загружаемом пакете. Убедитесь в наличии файла шаблона, проверьте корректность его имени и содержимого");
	}

}
