/*
 * Tracks file-conversion jobs as ImportProcess rows that tie an uploaded file to its taxonomy
 * version and, later, to a produced XBRL file. createProcess saves the upload to temporary
 * storage, stores a NEW process with that path, and records a queued message. processInfo turns
 * the process's stored info entries into responses. downloadReport returns the XBRL file's bytes
 * only once the row has an xbrlPath and that file exists; otherwise it returns an empty
 * ConverterResponseData. deleteProcess removes whichever of the two files still exist, then the
 * row.
 */
package ru.ixravik.xbrl.core.service.import_export;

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

import ru.ixravik.xbrl.core.exception.ImportProcessNotFoundException;
import ru.ixravik.xbrl.core.model.interaction.ConverterResponseData;
import ru.ixravik.xbrl.core.model.interaction.ImportProcess;
import ru.ixravik.xbrl.core.model.interaction.ImportProcessInfo;
import ru.ixravik.xbrl.core.model.interaction.ImportProcessStatus;
import ru.ixravik.xbrl.core.model.interaction.IntegrationServiceResponse;
import ru.ixravik.xbrl.core.repository.ImportProcessRepository;
import ru.ixravik.xbrl.core.service.XbrlPackageService;
import ru.ixravik.xbrl.core.service.XbrlValidateService;
import ru.ixravik.xbrl.core.service.log.EventLogService;

@Service
public class XbrlManagerServiceImpl implements XbrlManagerService {

    private static final Logger log = LoggerFactory.getLogger(XbrlManagerServiceImpl.class);

    /**
     * Writes uploads to disk in createProcess and removes both the upload and the XBRL file in
     * deleteProcess.
     */
    private final TemporaryFileService temporaryFileService;
    private final ImportProcessRepository importProcessRepository;
    private final ImportProcessInfoService importProcessInfoService;
    private final XbrlPackageService xbrlPackageService;
    private final ImportXbrlService importXbrlService; //NOSONAR

    private final ExportXbrlService exportXbrlService;
    private final EventLogService eventLogService;
    private final XbrlValidateService xbrlValidateService;

    /**
     * The method runs inside a transaction of the bean named cacheTransactionManager, and the
     * returned id is the one assigned when the row is saved.
     */
    @Override
    @Transactional(value = "cacheTransactionManager")
    public Long createProcess(MultipartFile file, String versionTaxonomy, String fileName) {
        // The file is written before the row is built because the row stores the file's absolute
        // path, while the caller-supplied fileName is kept separately and later becomes the base
        // of the download name.
        File excel = temporaryFileService.saveTemporaryFile(file);
        ImportProcess importProcess = new ImportProcess();
        importProcess.setFilePath(excel.getAbsolutePath());
        importProcess.setFileName(fileName);
        importProcess.setStatus(ImportProcessStatus.NEW);
        importProcess.setTaxonomyVersion(versionTaxonomy);

        ImportProcess savedProcess =
                importProcessRepository.save(importProcess);

        // The info entry is linked to savedProcess, the instance returned by save, which is the
        // one that carries the generated id.
        importProcessInfoService.addMappingProcessSuccess(
                "Файл " + fileName + " добавлен в очередь на создание xbrl",
                null,
                savedProcess);

        return savedProcess.getId();
    }

    @Override
    @Transactional(value = "cacheTransactionManager")
    public List<IntegrationServiceResponse> processInfo(Long importProcessId) {

        // An unknown id throws ImportProcessNotFoundException, a process with no info entries
        // yields an empty list, and entries keep the order getInfos returns them in.
        return importProcessRepository.findById(importProcessId)
                .orElseThrow(() -> new ImportProcessNotFoundException("Процесс не найден для id: " + importProcessId)).getInfos()
                .stream()
                .map(ImportProcessInfo::toResponse)
                .collect(Collectors.toList());
    }

    @Override
    public ConverterResponseData downloadReport(Long importProcessId) throws IOException {
        // Unlike processInfo, an unknown id is not an error here: it leaves importProcess null and
        // the method returns an empty response.
        ImportProcess importProcess = importProcessRepository.findById(importProcessId).orElse(null);

        ConverterResponseData responseData = new ConverterResponseData();
        if (importProcess != null && importProcess.getXbrlPath() != null) {
            String tempName = importProcess.getFileName();
            File file = new File(importProcess.getXbrlPath());
            // A recorded path whose file is no longer on disk also falls through to the empty
            // response.
            if (file.exists()) {
                // strip the extension of the uploaded file name, if there is one
                int extensionIndex = tempName.lastIndexOf('.');
                // The base name becomes the download name with ".xml" appended: "report.xlsx" has
                // its last dot at 6, giving "report" and then "report.xml"; "a.b.xlsx" cuts only
                // at the last dot, giving "a.b.xml"; "data" has no dot (-1) and becomes
                // "data.xml".
                responseData =
                        addFileToResponseData(file, extensionIndex < 0 ? tempName : tempName.substring(0, extensionIndex));
            }
        }
        return responseData;
    }

    @Override
    public void deleteProcess(Long importProcessId) throws IOException {
        // A null id or an id with no stored row makes the call a silent no-op.
        if (importProcessId != null) {
            ImportProcess importProcess = importProcessRepository.findById(importProcessId).orElse(null);

            if (importProcess != null) {

                // Each file is deleted only when its path is recorded and the file still exists,
                // so a process that never got an XBRL file is still deleted cleanly.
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

                // The row is deleted after the files, so if a file deletion throws, the method
                // leaves before this line and the row stays in place.
                importProcessRepository.delete(importProcess);
            }
        }
    }

    /**
     * Reads the whole file into memory and always names it with ".xml", whatever the file's real
     * extension.
     */
    private ConverterResponseData addFileToResponseData(File file, String fileName) throws IOException {
        ConverterResponseData converterResponseData = new ConverterResponseData();
        converterResponseData.setFileName(fileName + ".xml");
        converterResponseData.setFileBytes(Files.readAllBytes(file.toPath()));
        return converterResponseData;
    }

    /**
     * All eight collaborators arrive through this constructor, which lets the fields be final.
     */
    public XbrlManagerServiceImpl(final TemporaryFileService temporaryFileService,
                                  final ImportProcessRepository importProcessRepository,
                                  final ImportProcessInfoService importProcessInfoService,
                                  final XbrlPackageService xbrlPackageService,
                                  final ImportXbrlService importXbrlService,
                                  final ExportXbrlService exportXbrlService,
                                  final EventLogService eventLogService,
                                  final XbrlValidateService xbrlValidateService) {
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
