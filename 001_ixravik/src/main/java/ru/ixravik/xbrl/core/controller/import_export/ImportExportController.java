package ru.ixravik.xbrl.core.controller.import_export;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.pped.config.ApplicationProperties;
import ru.ixravik.delta.pped.service.logger.ActionStates;
import ru.ixravik.delta.pped.service.logger.LoggerAPIService;
import ru.ixravik.delta.pped.service.logger.PPEDActions;
import ru.ixravik.xbrl.core.exception.CancelledException;
import ru.ixravik.xbrl.core.exception.CommandExecutionException;
import ru.ixravik.xbrl.core.exception.CsvDataNotValidException;
import ru.ixravik.xbrl.core.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.core.exception.IncompatibleSchemaRefException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.RewritableFileOpenException;
import ru.ixravik.xbrl.core.exception.SchemaValidationException;
import ru.ixravik.xbrl.core.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.core.exception.UploadException;
import ru.ixravik.xbrl.core.exception.WriteFileException;
import ru.ixravik.xbrl.core.exception.XbrlDataNotValidException;
import ru.ixravik.xbrl.core.exception.XbrlExportException;
import ru.ixravik.xbrl.core.exception.XbrlImportException;
import ru.ixravik.xbrl.core.exception.XlsxDataNotValidRuntimeException;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.repository.XbrlReportRoleRepository;
import ru.ixravik.xbrl.core.service.UpdateService;
import ru.ixravik.xbrl.core.service.XbrlPackageService;
import ru.ixravik.xbrl.core.service.XbrlReportService;
import ru.ixravik.xbrl.core.service.import_export.ExportXbrlService;
import ru.ixravik.xbrl.core.service.import_export.ImportXbrlService;
import ru.ixravik.xbrl.core.service.internal.XbrlReportCrudService;
import ru.ixravik.xbrl.core.xbrl.import_export.csv.CsvFileSet;

/**
 * Контроллер импорта/экспорта XBRL
 */
@RestController
@RequestMapping("xbrl-import-export")
public class ImportExportController {
    private static final Logger log = LoggerFactory.getLogger(ImportExportController.class);

    @Autowired
    private ImportXbrlService importXbrlService;
    @Autowired
    private ExportXbrlService exportXbrlService;
    @Autowired
    private XbrlPackageService xbrlPackageService;

    @Autowired
    private XbrlReportService xbrlReportService;
    @Autowired
    private UpdateService updateService;
    @Autowired
    private XbrlReportRoleRepository xbrlReportRoleRepository;
    @Autowired
    private XbrlReportCrudService xbrlReportCrudService;
    @Autowired
    private LoggerAPIService loggerApiService;
    @Autowired
    private ApplicationProperties applicationProperties;

    /**
     * Импорт Xml-датасета из файла по локальному пути
     * @param xbrlReportId идентификатор отчета
     * @param localPath полный путь к файлу для импорта, может быть как путь к zip с xml-датасетом, так и путь к самому xml
     * @param isOverwriteData признак того, что при импорте мы будем перезаписывать имеющиеся данные, если таковые уже есть
     * @param isCreateLog признак того, что мы будем создавать логи импорта при ошибках
     * @param isRepairTagselectors признак того, что мы будет восстанавливать таксоссылки показателей
     * @return Объект, соответствующий содержимому открытого пакета
     * @throws XbrlImportException ошибки импорта данных
     * @throws IOException ошибки доступа к файлу
     * @throws NotFoundException отчет не найден
     * @throws CancelledException операция была прервана пользователем
     * @throws TaxonomyNotFoundException таксономия отсутствует или не может быть использована
     * @throws XbrlExportException ошибка экспорта
     * @throws UploadException ошибка выгрузки
     * @throws WriteFileException ошибка записи файла
     * @throws IncompatibleSchemaRefException несовместимые таксономии
     * @throws CommandExecutionException ошибка выполнения команды
     * @throws CsvDataNotValidException ошибки валидации загружаемых csv данных
     */
    @PostMapping("/import-xml")
    public XbrlPackage importXml(@RequestParam("xbrlReportId") Long xbrlReportId,
                                 @RequestParam("localPath") String localPath,
                                 @RequestParam("isOverwriteData") Boolean isOverwriteData,
                                 @RequestParam("isCreateLog") Boolean isCreateLog,
                                 @RequestParam(value = "isRepairTagselectors", required = false) Boolean isRepairTagselectors
    ) throws XbrlImportException, IOException, NotFoundException, CancelledException,
            TaxonomyNotFoundException, XbrlExportException, UploadException,
            FileAlreadyExistsException, WriteFileException, IncompatibleSchemaRefException,
            CommandExecutionException, XbrlDataNotValidException, CsvDataNotValidException {
        return importXbrlService.importXmlAndRefreshViewViaRest(xbrlReportId, localPath, isOverwriteData, isCreateLog, isRepairTagselectors, null);
    }

    /**
     * Импорт Xml-датасета из файла, загружаемого пользователем через интерфейс
     * @param xbrlReportId идентификатор отчета
     * @param file файл для импорта, может быть как zip с xml-датасетом, так и сам xml
     * @param isOverwriteData признак того, что при импорте мы будем перезаписывать имеющиеся данные, если таковые уже есть
     * @param isCreateLog признак того, что мы будем создавать логи импорта при ошибках
     * @param roleID идентификатор выбранной пользователем роли
     * @param isRepairTagselectors признак того, что мы будет восстанавливать таксоссылки показателей
     * @return Объект, соответствующий содержимому открытого пакета
     * @throws XbrlImportException ошибки импорта данных
     * @throws IOException ошибки доступа к файлу
     * @throws NotFoundException отчет не найден
     * @throws CancelledException операция была прервана пользователем
     * @throws TaxonomyNotFoundException таксономия отсутствует или не может быть использована
     * @throws XbrlExportException ошибка экспорта
     * @throws UploadException ошибка выгрузки
     * @throws IncompatibleSchemaRefException несовместимые таксономии
     * @throws CommandExecutionException ошибка выполнения команды
     * @throws CsvDataNotValidException ошибка валидации загружаемых csv-данных
     */
    @PostMapping("/import-xmlfile")
    public XbrlPackage importXml(@RequestParam("xbrlReportId") Long xbrlReportId,
                                 @RequestParam("xmlFile") MultipartFile file,
                                 @RequestParam("isOverwriteData") Boolean isOverwriteData,
                                 @RequestParam("isCreateLog") Boolean isCreateLog,
                                 @RequestParam("roleID") String roleID,
                                 @RequestParam(value = "isRepairTagselectors", required = false) Boolean isRepairTagselectors
    ) throws XbrlImportException, IOException, NotFoundException, CancelledException,
            TaxonomyNotFoundException, XbrlExportException, UploadException,
            IncompatibleSchemaRefException, CommandExecutionException, XbrlDataNotValidException, CsvDataNotValidException {
        XbrlPackage xbrlPackage = importXbrlService.importXmlAndRefreshViewViaRest(xbrlReportId, file, isOverwriteData, isCreateLog, isRepairTagselectors);
        xbrlPackageService.prepareForUI(xbrlPackage);
        updateService.saveCurrentPackagePath(xbrlPackage);
        return xbrlPackage;
    }

    /**
     * Импорт печатной формы из xlsx-файла
     * @param xbrlReportId идентификатор отчета, в который выполняется импорт
     * @param localPath полный путь к xlsx-файлу для импорта
     * @param isOverwriteData признак того, что при импорте мы будем перезаписывать имеющиеся данные, если таковые уже есть
     * @param isCreateLog признак того, что мы будем создавать логи импорта при ошибках
     * @param isAlternativeFormat признак того, что печатная форма оформлена в альтернативном формате
     * @return Ответ на запрос, содержащий Объект, соответствующий содержимому открытого пакета, аналог {@link #importXml}, а также список unsupportedRoles, то есть список
     * тех ролей, которые полностью или частично не загружены из xlsx-файла
     * @throws NotFoundException отчет не найден
     * @throws CancelledException операция была прервана пользователем
     * @throws UploadException ошибка выгрузки
     * @throws IOException ошибки доступа к файлу
     * @throws TaxonomyNotFoundException таксономия отсутствует или не может быть использована
     * @throws XbrlExportException ошибка экспорта
     * @throws XbrlImportException ошибки импорта данных
     * @throws SchemaValidationException ошибка валидации по схеме
     * @throws XlsxDataNotValidRuntimeException данные в xlsx-файле некорректны
     */
    @PostMapping("/import-xlsx")
    public ImportXlsxResponse importXlsx(@RequestParam("xbrlReportId") Long xbrlReportId,
                                         @RequestParam("localPath") String localPath,
                                         @RequestParam("isOverwriteData") Boolean isOverwriteData,
                                         @RequestParam("isCreateLog") Boolean isCreateLog,
                                         @RequestParam("isAlternativeFormat") Boolean isAlternativeFormat
    ) throws NotFoundException, UploadException, TaxonomyNotFoundException, IOException, CancelledException, XbrlImportException, XbrlExportException, XlsxDataNotValidRuntimeException, SchemaValidationException {
        xbrlReportService.setLastActionCanceled(false);
        ImportXlsxResponse xlsxResponse = importXbrlService.importXlsxAndRefreshView(xbrlReportId, localPath, isOverwriteData, isCreateLog, isAlternativeFormat);
        if (xlsxResponse.getXbrlPackage() != null) {
            xbrlReportService.prepareForUI(xlsxResponse.getXbrlPackage().getXbrlReport());
        }
        return xlsxResponse;
    }

    /**
     * Импорт структуры печатной формы из xlsx-файла
     * @param xbrlReportId идентификатор отчета, в который выполняется импорт
     * @param localPath полный путь к xlsx-файлу для импорта
     * @param isOverwriteData признак того, что при импорте мы будем перезаписывать имеющиеся данные, если таковые уже есть
     * @param isCreateLog признак того, что мы будем создавать логи импорта при ошибках
     * @return Ответ с открытым пакетом и пустым списком неподдерживаемых ролей
     * @throws NotFoundException отчет не найден
     * @throws XbrlImportException ошибки импорта данных
     */
    @PostMapping("/import-definitionxlsx")
    public ImportXlsxResponse importDefinitionXlsx(@RequestParam("xbrlReportId") Long xbrlReportId,
                                                   @RequestParam("localPath") String localPath,
                                                   @RequestParam("isOverwriteData") Boolean isOverwriteData,
                                                   @RequestParam("isCreateLog") Boolean isCreateLog
    ) throws NotFoundException, XbrlImportException {
        xbrlReportService.setLastActionCanceled(false);
        XbrlPackage xbrlPackage = importXbrlService.importXlsxDefAndRefreshView(xbrlReportId, localPath, isOverwriteData, isCreateLog);
        xbrlReportService.prepareForUI(xbrlPackage.getXbrlReport());
        return new ImportXlsxResponse(xbrlPackage, Collections.emptyList());
    }

    /**
     * Экспорт печатной формы в xlsx-файл.
     * @param exportXlsxStruct Структура, содержащая в себе информацию, необходимую для экспорта печатной формы в xlsx
     * @return список сообщений, полученных при экспорте печатной формы в xlsx
     * @throws IOException ошибки доступа к файлу
     * @throws NotFoundException отчет не найден
     * @throws XbrlExportException ошибка экспорта
     * @throws FileAlreadyExistsException файл с таким именем уже существует
     * @throws WriteFileException ошибка записи файла
     */
    @PostMapping("/export-xlsx")
    public List<String> exportXlsx(@RequestBody ExportXlsxStruct exportXlsxStruct) throws IOException, NotFoundException, XbrlExportException, FileAlreadyExistsException, WriteFileException {
        return exportXbrlService.exportXlsx(exportXlsxStruct);
    }

    /**
     * Экспорт отчета в csv-файлы
     * @param xbrlReportId идентификатор отчета, который подлежит экспорту
     * @param contextsCsvPath полный путь к csv-файлу с контекстами
     * @param unitsCsvPath полный путь к csv-файлу с единицами измерения
     * @param valuesCsvPath полный путь к csv-файлу со значениями
     * @param footnotesCsvPath полный путь к csv-файлу с сносками
     * @param isIncludeDataToTemplate признак включения данных в шаблон
     * @param allowOverwriteFile признак разрешения перезаписи
     * @throws XbrlExportException ошибка экспорта
     * @throws FileAlreadyExistsException файл с таким именем уже существует
     * @throws WriteFileException ошибка записи файла
     */
    @PostMapping("/export-csv")
    public void exportCsv(@RequestParam("xbrlReportId") Long xbrlReportId,
                          @RequestParam("contextsCsvPath") String contextsCsvPath,
                          @RequestParam("unitsCsvPath") String unitsCsvPath,
                          @RequestParam("valuesCsvPath") String valuesCsvPath,
                          @RequestParam("footnotesCsvPath") String footnotesCsvPath,
                          @RequestParam("isIncludeDataToTemplate") Boolean isIncludeDataToTemplate,
                          @RequestParam("allowOverwriteFile") Boolean allowOverwriteFile
    ) throws XbrlExportException, FileAlreadyExistsException, WriteFileException {
        xbrlReportService.setLastActionCanceled(false);
        CsvFileSet csvFileSet = new CsvFileSet(
                contextsCsvPath, unitsCsvPath, valuesCsvPath, footnotesCsvPath, CsvFileSet.CsvFileSetDataType.FULL_FILE_NAMES
        );
        exportXbrlService.exportCsv(xbrlReportId, csvFileSet, isIncludeDataToTemplate, allowOverwriteFile);
    }

    /**
     * Экспорт отчета в xml
     * @param xbrlReportId идентификатор отчета
     * @param localPath полный путь к файлу для экспорта
     * @param isIncludeDataToTemplate признак включения данных в шаблон
     * @param allowOverwriteFile признак разрешения перезаписи
     * @throws XbrlExportException ошибка экспорта
     * @throws NotFoundException отчет не найден
     * @throws FileAlreadyExistsException файл с таким именем уже существует
     * @throws WriteFileException ошибка записи файла
     */
    @PostMapping("/export-xml")
    public void exportXml(@RequestParam("xbrlReportId") Long xbrlReportId,
                          @RequestParam(value = "localPath", required = false) String localPath,
                          @RequestParam("isIncludeDataToTemplate") Boolean isIncludeDataToTemplate,
                          @RequestParam("allowOverwriteFile") Boolean allowOverwriteFile
    ) throws XbrlExportException, NotFoundException, FileAlreadyExistsException, WriteFileException {
        long operId = loggerApiService.logActionBegin(
                PPEDActions.PPED_REPORT_EXPORT, PPEDActions.getExtName(),
                applicationProperties.getVersion()
        );
        try {
            exportXbrlService.exportXbrlXml(xbrlReportId, localPath, isIncludeDataToTemplate, allowOverwriteFile);
        } catch (FileAlreadyExistsException | XbrlExportException | WriteFileException | NotFoundException e) {
            loggerApiService.logActionEnd(
                    operId,
                    "Возникли ошибки при экспорте отчета. " + e.getLocalizedMessage(),
                    ActionStates.ACTION_ERROR.Id()
            );
            throw e;
        }
        loggerApiService.logActionEnd(operId, "Отчет успешно экспортирован. ",
                ActionStates.EXECUTED.Id());

    }

    @PostMapping("/export-definition-xlsx")
    public void exportDefinitionXlsx(@RequestBody ExportXlsxStruct exportXlsxStruct) throws IOException, NotFoundException, FileAlreadyExistsException, WriteFileException, RewritableFileOpenException {
        exportXbrlService.exportPresentationDefinitionXlsx(exportXlsxStruct);
    }

}
