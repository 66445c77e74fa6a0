package ru.ixravik.xbrl.converter.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.lingala.zip4j.exception.ZipException;

import ru.ixravik.xbrl.converter.controller.import_export.ExportTemplateStruct;
import ru.ixravik.xbrl.converter.exception.AccessDeniedDirectoryException;
import ru.ixravik.xbrl.converter.exception.DeleteTemplateException;
import ru.ixravik.xbrl.converter.exception.DeltaNotFoundException;
import ru.ixravik.xbrl.converter.exception.DeltaTagNameNotCorrectException;
import ru.ixravik.xbrl.converter.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.converter.exception.IncorrectTemplateArchiveException;
import ru.ixravik.xbrl.converter.exception.MappingNotFoundException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.RewritableFileOpenException;
import ru.ixravik.xbrl.converter.exception.TemplateArchiveEncryptionException;
import ru.ixravik.xbrl.converter.exception.TemplateDoesNotExistException;
import ru.ixravik.xbrl.converter.exception.TemplateNotFoundException;
import ru.ixravik.xbrl.converter.exception.UploadException;
import ru.ixravik.xbrl.converter.exception.WriteFileException;
import ru.ixravik.xbrl.converter.exception.WrongTemplatePackageFilesNumberException;
import ru.ixravik.xbrl.converter.exception.ZipExtractFileException;
import ru.ixravik.xbrl.converter.model.tableLinkBase.AxisMemberHierarchy;
import ru.ixravik.xbrl.converter.model.web.rest.ColumnHeader;
import ru.ixravik.xbrl.converter.model_main.Template;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;

public interface TemplateService {

    List<Template> getList();

    /**
     * Возвращает отсортированный список шаблонов.
     */
    List<Template> getSortedList();

    List<Template> listByEntryPoint(String entryPoint);

    int getNextTemplateVersion(String name);

    Template find(Long id) throws NotFoundException;

    /**
     * Метод загрузки шаблона из файла заданной папки.
     * Загружается шаблон и ЭМ к нему.
     *
     * @param path путь к локальной папке с пакетом шаблона и его ЭМ.
     * @throws ZipExtractFileException                     При ошибке извлечения любого из файлов
     * @throws IncorrectTemplateArchiveException           Некорректный файл шаблона
     * @throws TemplateArchiveEncryptionException          Шифрованный файл шаблона
     * @throws IOException                                 При ошибки открытия файлов пакета для чтения
     * @throws MappingNotFoundException                    Не найдет файл ЭМ
     * @throws DeltaNotFoundException                      Не найдет файл с расширением delta
     * @throws TemplateNotFoundException                   Не найден файл шаблона
     * @throws WrongTemplatePackageFilesNumberException    В указанной папке неверное количество файлов
     * @throws UploadException                             Пр ошибке загрузки шаблона
     * @throws DeltaTagNameNotCorrectException             Некорректный файл с расширением delta
     * @throws ZipException                                Ошибка при чтении архивов
     */
    boolean uploadLocal(String path, boolean overwrite) throws UploadException, ZipExtractFileException, ZipException, IncorrectTemplateArchiveException,
            TemplateArchiveEncryptionException, IOException, MappingNotFoundException,
            DeltaNotFoundException, TemplateNotFoundException, WrongTemplatePackageFilesNumberException,
            DeltaTagNameNotCorrectException;

    Template processLoadedTemplate(InputStream templateInput, InputStream deltaInput)
            throws ZipExtractFileException, IOException, DeltaNotFoundException, MappingNotFoundException,
            DeltaTagNameNotCorrectException;

    Map<String, Date> prepareParameterPeriodMap();

    void exportForm(Long id, String delimiter, boolean split, String outputPath, boolean exportPasswordSecure)
            throws IOException, NotFoundException, XMLStreamException, FileAlreadyExistsException, WriteFileException,
            RewritableFileOpenException, ZipException, TemplateArchiveEncryptionException,
            IncorrectTemplateArchiveException, TemplateNotFoundException;

    void delete(Long id) throws NotFoundException, IOException, TemplateNotFoundException, DeleteTemplateException,
            TemplateDoesNotExistException;
    
    /**
     * Метод заполняет коды по оси
     * @param codesByAxis коды по осям, которые заполняются
     * @param hierarchy предок
     * @param axisName имя оси, по которой заполняются значения
     * @param aspects коды родителей с нужными значениями
     */
    void fillAxisCodes(Map<String, List<AspectData>> codesByAxis, AxisMemberHierarchy hierarchy, String axisName, List<AspectData> aspects);

    /**
     * Метод собирает все участники из иерархии
     * @param hierarchiesByCode все участники осей  с родителями
     * @param hierarchy родительский участник
     * @param codePrefix префикс кода родительского участника
     */
    void fillCodeItems(Map<String, AxisMemberHierarchy> hierarchiesByCode, AxisMemberHierarchy hierarchy, String codePrefix);

    /**
     * Метод строит шапку по участникам с родителями
     * @param axisName ось, по которой строится шапка
     * @param header корень, от которой идёт построение
     * @param hierarchy текущий участник иерархии
     * @param parentCode код родительского участника в шапке
     */
    void buildColumnsHierarchy(String axisName, ColumnHeader header, AxisMemberHierarchy hierarchy, String parentCode);

    /**
     * Метод заполняет количество ячеек в шапке для каждого элемента
     * @param header корень, от которой начинается заполнение colspan
     */
    void fillColumnsColspan(ColumnHeader header);

    /**
     * Метод ищет для текущей ячейки все конечные значения для расчёта номера столбца в шаблоне
     * @param leaves пустой массив для сбора значений
     * @param header текущие элемент в шапке
     */
    void findLeaveHeaders(List<ColumnHeader> leaves, ColumnHeader header);

    /**
     * Метод находит все значения размерности
     * @param codes логические коды из шаблона и кейфактов
     * @return возвращает размерность, значения и логический код для оси
     */
    Map<AspectData, Map<String, String>> fillDimensionValues(List<AspectData> codes);

    /**
     * Метод возвращает заголовки оси Z для шаблона
     * @param idf идентификатор шаблона
     * @return набор участников осей для текущего шаблона
     */
    Set<String> getZAxisTitlesForTemplate(Long idf) throws NotFoundException, IOException;

    /**
     * Метод преобразует коды для оси Z
     *
     * @param codesByAxis коды по осям
     */
    Map<String, List<AspectData>> processZCodes(Map<String, List<AspectData>> codesByAxis);

    /**
     * Метод раскладывает кейфакты с открытыми размерностями.
     * @param codesByAxis логические коды по осям из шаблона и кейфактов
     * @param zAxisName название оси
     * @param templateExpanding флаг - нужно ли раскрывать размерности из шаблона в соответствии с кейфактами
     * @return кортежи со всеми значениями размерностей
     */
    List<List<AspectData>> expandOpenAxis(List<AspectData> codesByAxis, String zAxisName, boolean templateExpanding);

    /**
     * Метод проверяет, содержится ли кортеж значений для конкретного логического кода по параметрам
     * @param tupleValues кортеж значений в разрезе логического кода
     * @param valuesOfCode значения  для нужного кода
     * @param templateExpanding контроль появления значений в шаблоне или в кейфакте
     * @return логическое значение - в кортежи есть нужный код
     */
    boolean isBelong(List<AspectData> tupleValues, List<AspectData> valuesOfCode, boolean templateExpanding);

    boolean isBelong(List<AspectData> tupleValues, AspectData value, boolean templateExpanding);

    boolean haveSameParams(AspectData value, AspectData targetValue);

    String getValueForExplicitDimension(AspectData explicitDimension);

    List<List<AspectData>> buildZAxisDataCortege(Map<AspectData, Map<String, String>> correspondingTuple);

    /**
     * Метод используется для формирования выгрузки шаблона.
     */
    void exportTemplate(ExportTemplateStruct exportStruct) throws FileAlreadyExistsException, WriteFileException,
            NotFoundException, IOException, RewritableFileOpenException, XMLStreamException,
            AccessDeniedDirectoryException;

    void clearClosedMemberCache();
}
