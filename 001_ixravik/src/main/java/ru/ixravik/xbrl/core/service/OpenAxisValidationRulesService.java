package ru.ixravik.xbrl.core.service;

import java.util.List;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.core.exception.OpenAxisValidationException;
import ru.ixravik.xbrl.core.model.OpenAxisValidationRule;

/**
 * Сервис работы с правилами валидации значений осей
 */
public interface OpenAxisValidationRulesService {
    /**
     * Сохранить в БД правила для осей, у которых ещё нет правил
     * @param validationRules список правил
     * @return сохранённые правила
     */
    List<OpenAxisValidationRule> saveAll(Set<OpenAxisValidationRule> validationRules);

    /**
     * Получить все правила валидации
     * @return все правила валидации
     */
    @Transactional("cacheTransactionManager")
    List<OpenAxisValidationRule> findAll();

    /**
     * Искать правило по оси
     * @param dimension ось
     * @return правило валидации, null если правило не найдено
     */
    OpenAxisValidationRule findByDimension(String dimension);

    /**
     * Валидировать значение оси по правилу, соответствующему оси
     * @param dimension     ось
     * @param dimensionValue значение оси
     * @throws OpenAxisValidationException исключение, если не пройдена валидация
     */
    void validate(String dimension, String dimensionValue) throws OpenAxisValidationException;

    /**
     * Валидировать значение оси по переданному правилу
     * @param rule правило валидации
     * @param value значение оси
     * @throws OpenAxisValidationException исключение, если не пройдена валидация
     */
    void validateValue(OpenAxisValidationRule rule, String value) throws OpenAxisValidationException;

}
