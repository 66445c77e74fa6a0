/*
 * Handles the request side of the conversion queue: it stores an uploaded spreadsheet and queues
 * it, reports progress, returns the finished XML and removes a process. createProcess saves the
 * upload as a temporary file and records a NEW ImportProcess, which the scheduled worker picks up
 * later. processInfo and downloadReport read back what that worker recorded, and deleteProcess
 * removes both files and the record.
 */
package ru.ixravik.xbrl.converter.service.import_export;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.xbrl.converter.exception.ImportProcessNotFoundException;
import ru.ixravik.xbrl.converter.model.interaction.ConverterResponseData;
import ru.ixravik.xbrl.converter.model.interaction.ImportProcess;
import ru.ixravik.xbrl.converter.model.interaction.ImportProcessInfo;
import ru.ixravik.xbrl.converter.model.interaction.ImportProcessStatus;
import ru.ixravik.xbrl.converter.model.interaction.IntegrationServiceResponse;
import ru.ixravik.xbrl.converter.repository.ImportProcessRepository;
import ru.ixravik.xbrl.converter.service.XbrlPackageService;
import ru.ixravik.xbrl.converter.service.XbrlValidateService;
import ru.ixravik.xbrl.converter.service.log.EventLogService;

@Service
public class XbrlManagerServiceImpl implements XbrlManagerService {
    private static final Logger log = LoggerFactory.getLogger(XbrlManagerServiceImpl.class);

    private final TemporaryFileService temporaryFileService;
    private final ImportProcessRepository importProcessRepository;
    private final ImportProcessInfoService importProcessInfoService;
    private final XbrlPackageService xbrlPackageService;
    private final ImportXbrlService importXbrlService;
    private final ExportXbrlService exportXbrlService;
    private final EventLogService eventLogService;
    private final XbrlValidateService xbrlValidateService;


    /**
     * The absolute path is stored so the worker can reopen the upload from any working directory.
     * fileName is kept as supplied and later names the download. The returned id is the handle for
     * processInfo, downloadReport and deleteProcess, and the queue entry message is attached to
     * the saved process.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public Long createProcess(MultipartFile file, String versionTaxonomy, String fileName) {
        File excel = temporaryFileService.saveTemporaryFile(file);
        ImportProcess importProcess = new ImportProcess();
        importProcess.setFilePath(excel.getAbsolutePath());
        importProcess.setFileName(fileName);
        importProcess.setStatus(ImportProcessStatus.NEW);
        importProcess.setTaxonomyVersion(versionTaxonomy);
        ImportProcess savedProcess = importProcessRepository.save(importProcess);
        importProcessInfoService.addMappingProcessSuccess("Файл " + fileName + " добавлен в очередь на создание xbrl", null, savedProcess);
        return savedProcess.getId();
    }

    /**
     * Maps each info entry, in the order the process holds them, to a response. An unknown id
     * throws ImportProcessNotFoundException, whereas downloadReport and deleteProcess do nothing
     * for an unknown id.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public List<IntegrationServiceResponse> processInfo(Long importProcessId) {
        ImportProcess importProcess = importProcessRepository.findById(importProcessId).orElse(null);
        if (importProcess != null) {
            return importProcess.getInfos().stream().map(ImportProcessInfo::toResponse).collect(Collectors.toList());
        } else {
            throw new ImportProcessNotFoundException("Процесс не найден для id: " + importProcessId);
        }
    }

    /**
     * Returns an empty ConverterResponseData when the id is unknown, when no XBRL path is stored
     * yet (still queued, running or failed), or when the file is gone. Otherwise the download name
     * is the stored upload name without its last extension, e.g. "report.xlsx" gives "report.xml".
     * Without a stored name the output file's own name is used, and a name with no dot is kept
     * whole.
     */
    @Override
    public ConverterResponseData downloadReport(Long importProcessId) throws IOException {
        ImportProcess importProcess = importProcessRepository.findById(importProcessId).orElse(null);
        ConverterResponseData responseData = new ConverterResponseData();
        if (importProcess != null) {
            String tempName = importProcess.getFileName();
            File file = importProcess.getXbrlPath() != null ? new File(importProcess.getXbrlPath()) : null;
            if (file != null && file.exists()) {
                String baseName = tempName != null ? tempName : file.getName();
                int dot = baseName.lastIndexOf('.');
                responseData = addFileToResponseData(file, dot >= 0 ? baseName.substring(0, dot) : baseName);
            }
        }
        return responseData;
    }

    /**
     * A null or unknown id does nothing. The upload is deleted only if it still exists, since a
     * successful export has already removed it, then the XML if it exists, and the record is
     * deleted last.
     */
    @Override
    public void deleteProcess(Long importProcessId) throws IOException {
        if (importProcessId != null) {
            ImportProcess importProcess = importProcessRepository.findById(importProcessId).orElse(null);
            if (importProcess != null) {
                if (importProcess.getFilePath() != null) {
                    File file = new File(importProcess.getFilePath());
                    if (file.exists()) {
                        temporaryFileService.deleteTemporaryFile(file);
                    }
                }
                if (importProcess.getXbrlPath() != null) {
                    File xbrl = new File(importProcess.getXbrlPath());
                    if (xbrl.exists()) {
                        temporaryFileService.deleteTemporaryFile(xbrl);
                    }
                }
                importProcessRepository.delete(importProcess);
            }
        }
    }

    /**
     * Appends ".xml" to the given base name and reads the whole file into memory for the response.
     */
    private ConverterResponseData addFileToResponseData(File file, String fileName) throws IOException {

        ConverterResponseData converterResponseData = new ConverterResponseData();
        converterResponseData.setFileName(fileName + '.' + "xml");
        converterResponseData.setFileBytes(Files.readAllBytes(file.toPath()));
        return converterResponseData;
    }


    public XbrlManagerServiceImpl(TemporaryFileService temporaryFileService,
                                  ImportProcessRepository importProcessRepository,
                                  ImportProcessInfoService importProcessInfoService,
                                  XbrlPackageService xbrlPackageService,
                                  ImportXbrlService importXbrlService,
                                  ExportXbrlService exportXbrlService,
                                  EventLogService eventLogService,
                                  XbrlValidateService xbrlValidateService) {
        this.temporaryFileService = temporaryFileService;
        this.importProcessRepository = importProcessRepository;
        this.importProcessInfoService = importProcessInfoService;
        this.xbrlPackageService = xbrlPackageService;
        this.importXbrlService = importXbrlService;
        this.exportXbrlService = exportXbrlService;
        this.eventLogService = eventLogService;
        this.xbrlValidateService = xbrlValidateService;
    }
}
