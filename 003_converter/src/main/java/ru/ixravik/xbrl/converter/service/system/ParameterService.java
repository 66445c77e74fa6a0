/*
 * Declares the operations for reading, saving and deleting named parameter rows, which are stored
 * in the main database rather than the report database. It also holds the names of known
 * parameters as string constants, each equal to its own constant name.
 */
package ru.ixravik.xbrl.converter.service.system;

import java.util.List;

import ru.ixravik.xbrl.converter.model_main.Parameter;
import ru.ixravik.xbrl.converter.model_main.ParameterType;

/**
 * Сервис хранения/получения данных из БД таблицы parameter
 * Внимание! Находится в main db
 */
public interface ParameterService {

    /**
     * Parameter name constants; a constant's value is the same text as its name.
     */
    String TAXONOMY_UPDATE_RESOURCE_URL = "TAXONOMY_UPDATE_RESOURCE_URL";
    String TAXONOMY_AUTO_UPDATE = "TAXONOMY_AUTO_UPDATE";
    String MAX_STRUCTURED_VIEW_SIZE = "MAX_STRUCTURED_VIEW_SIZE";
    String SOFTWARE_VERSION = "SOFTWARE_VERSION";
    String PACKAGE_PATH = "PACKAGE_PATH";
    /**
     * Признак наличия несохраненных данных
     */
    String UNSAVED_STATE = "UNSAVED_STATE";

    List<Parameter> getParameters();

    Parameter getParameter(String parameterName);

    Parameter saveParameter(Parameter parameter);

    Parameter saveParameter(String parameterName, String value, ParameterType type);

    void deleteParameter(String parameterName);
}
