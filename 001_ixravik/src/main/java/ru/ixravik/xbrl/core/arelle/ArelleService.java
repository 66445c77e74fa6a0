package ru.ixravik.xbrl.core.arelle;

import java.util.List;
import java.util.Map;

import ru.ixravik.xbrl.core.arelle.data.XbrlParsedData;
import ru.ixravik.xbrl.core.exception.CancelledException;
import ru.ixravik.xbrl.core.exception.CommandExecutionException;
import ru.ixravik.xbrl.core.exception.XbrlImportException;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.log.EventLog;
import ru.ixravik.xbrl.core.model.validation.ValidationEvent;
import ru.ixravik.xbrl.core.model.validation.ValidationLogInfo;

/**
 * Взаимодействие с Arelle
 */
public interface ArelleService {
    /**
     * Получение результата чтения файла с помощью Arelle
     * @param filePath - путь к файлу отчётности
     * @param packages - пакеты для загрузки
     */
    XbrlParsedData read(String filePath, String[] packages) throws CommandExecutionException, CancelledException;

    /**
     * Получение xml из iXbrl с помощью Arelle
     * @param filePath - путь к файлу отчётности
     * @param packages - пакеты для загрузки
     */
    String convertIxbrlToXml(String filePath, String[] packages) throws CommandExecutionException, CancelledException;


    /**
     * Проверка файла отчётности
     * @param filePath - путь к файлу отчётности
     * @param packages - пакеты для загрузки
     * @param type - тип проверки
     * @param validationLogInfo - информация для лога проверки
     */
    boolean checkXbrlFile(String filePath, String[] packages, EventLog.EventLogType type, ValidationLogInfo validationLogInfo) throws CommandExecutionException, CancelledException, XbrlImportException;

    /**
     * Получение и сохранение файлов необходимых опций вывода и получение их в мап "название опции"-"путь к файлу на диске"
     * @param filePath - путь к файлу отчётности
     * @param packages - пакеты для загрузки
     * @param options - опции вывода
     */
    Map<String,String> saveOutputFiles(String filePath, String[] packages, String[] options) throws CommandExecutionException, CancelledException;

    /**
     * Проверка отчёта
     * @param xbrlReport - отчёт
     * @param filePath - путь к файлу отчётности
     * @param packages - пакеты для загрузки
     * @param tempRootDir - путь к темповой директории
     */
    List<ValidationEvent> validate(XbrlReport xbrlReport, String filePath, String[] packages, String tempRootDir)  throws CommandExecutionException, CancelledException;

    /**
     * убить текущий процесс Arelle
     */
    void killCurrentArelleProcess();


    /**
     * Runs Arelle with a fully prepared options object rather than a report path and packages, and
     * returns an int result. Callers may need to set the executable, file path, flags and output
     * selection themselves.
     */
    int execute(ArelleCmdOptions arelleCmdOptions) throws CommandExecutionException, CancelledException;

}
