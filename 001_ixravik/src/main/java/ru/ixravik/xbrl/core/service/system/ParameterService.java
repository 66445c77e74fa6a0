package ru.ixravik.xbrl.core.service.system;

import java.util.List;

import ru.ixravik.xbrl.core.model_main.Parameter;
import ru.ixravik.xbrl.core.model_main.ParameterName;
import ru.ixravik.xbrl.core.model_main.ParameterType;

/**
 * Reads, upserts and removes Parameter entries, each keyed by its ParameterName.
 */
public interface ParameterService {

    List<Parameter> getParameters();


    /**
     * Returns null when no parameter with this name exists.
     */
    Parameter getParameter(ParameterName name);

    /**
     * Сохраняет параметр
     * @param parameter Пзменяемый параметр
     * @return Отредактированный параметр
     */
    Parameter saveParameter(Parameter parameter);

    /**
     * Сохраняет параметр
     * @param name Имя параметра
     * @param value Значение параметра
     * @param type Тип
     * @return Отредактированный параметр
     */
    Parameter saveParameter(ParameterName name, String value, ParameterType type);

    /**
     * Removes the parameter stored under this name.
     */
    void deleteParameter(ParameterName name);
}
