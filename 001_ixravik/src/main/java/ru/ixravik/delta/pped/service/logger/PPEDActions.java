/*
 * Defines the catalogue of actions the PPED extension can log, as a two-level tree. Group
 * constants have no parent, and each child constant names its group by that group's identifier
 * string. id() and getParentId() return matching strings, so a child's parentId equals its group's
 * id(). Static helpers supply the extension's display name and plugin identifier. getInfo() turns
 * every constant into a LoggerActionInfo that also carries a fixed version string.
 */
package ru.ixravik.delta.pped.service.logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum PPEDActions {
    /**
     * Group entries use the one-argument constructor, so their parentId is null. Child entries
     * such as PPED_START store "PPED_COMMON", which is exactly what id() returns for that group.
     */
    PPED_COMMON("Общие операции"),
    PPED_START("Запуск расширения ППЭД","PPED_COMMON"),
    PPED_EXIT("Выход из расширения ППЭД","PPED_COMMON"),
    PPED_REPORT("Операции с ЭД"),
    PPED_REPORT_CREATE("Создание ЭД","PPED_REPORT"),
    PPED_REPORT_OPEN("Открытие ЭД","PPED_REPORT"),
    PPED_REPORT_SAVE("Сохранение ЭД","PPED_REPORT"),
    PPED_REPORT_CLOSE("Закрытие ЭД","PPED_REPORT"),
    PPED_REPORT_IMPORT("Импорт ЭД","PPED_REPORT"),
    PPED_REPORT_EXPORT("Экспорт пакета ЭД","PPED_REPORT"),
    PPED_REPORT_ATTACHMENT("Прикрепление файла к пакету ЭД","PPED_REPORT"),
    PPED_REPORT_GENERATE("Формирование ЭД","PPED_REPORT"),
    PPED_REPORT_INPUT("Ввод данных в ЭД","PPED_REPORT"),
    PPED_REPORT_EDIT("Редактирование ЭД","PPED_REPORT"),
    PPED_NSI_META_CONTROL("Управление НСИ/Метаданными"),
    PPED_GET_LIST_META("Получение списка метаданных","PPED_NSI_META_CONTROL"),
    PPED_CHECK_META("Проверка пакета метаданных","PPED_NSI_META_CONTROL"),
    PPED_LOAD_META("Загрузка/обновление метаданных","PPED_NSI_META_CONTROL"),
    PPED_UPD_META("Обновление метаданных","PPED_NSI_META_CONTROL"),
    PPED_DEL_META("Удаление метаданных","PPED_NSI_META_CONTROL");

    PPEDActions(String name) {
        this.name=name;
        this.parentId=null;
    }

    /**
     * The parent is a plain string and is not checked against the declared constants, so a
     * misspelt parent compiles without error.
     */
    PPEDActions(String name,String parentId){
        this.name=name;
        this.parentId=parentId;
    }

    private final String name;

    private final String parentId;

    /**
     * toString is not overridden, so this is the constant's declared name, e.g.
     * "PPED_REPORT_SAVE".
     */
    public String id() {
        return this.toString();
    }

    public String getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    public static String getExtName(){
        return "ППЭД";
    }

    public static String getPluginId(){
        return "PPED";
    }

    @Deprecated
    private static String getVersion(){
        return "0.1.17";
    }

    @Deprecated
    private static Collection<LoggerActionInfo> getInfo() {
        // Builds one LoggerActionInfo per constant in declaration order, each with the same
        // version from getVersion().
        return Stream.of(PPEDActions.values())
                .map(action -> new LoggerActionInfo(action.id(), action.getName(), getVersion(), action.getParentId()))
                .collect(Collectors.toCollection(ArrayList::new));
    }

}
