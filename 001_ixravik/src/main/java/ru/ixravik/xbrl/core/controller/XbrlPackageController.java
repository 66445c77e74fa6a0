/*
 * Manages XBRL packages over REST under "xbrl-package": listing, finding, opening from storage or
 * from an upload, creating, saving, closing, editing periods, cancelling work, reading taxonomy
 * parameters and downloading the package file. Open and create follow one sequence: reset the
 * cancel state, run the service operation, prepare the package for the UI, then record it as the
 * current package through UpdateService. Close reverses this by deleting the recorded path before
 * closing. Download resolves a file name, falling back to the current package, inside the
 * configured XBRL storage directory and streams it back only if it exists there.
 */
package ru.ixravik.xbrl.core.controller;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.DataBindingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.delta.pped.service.XbrlPackageRequisitesService;
import ru.ixravik.xbrl.core.exception.AccessDeniedDirectoryException;
import ru.ixravik.xbrl.core.exception.BadRequestException;
import ru.ixravik.xbrl.core.exception.CancelledException;
import ru.ixravik.xbrl.core.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.core.exception.IncompatibleSchemaRefException;
import ru.ixravik.xbrl.core.exception.IncorrectPackageException;
import ru.ixravik.xbrl.core.exception.MoveFileException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.RemoveFileException;
import ru.ixravik.xbrl.core.exception.SavePackageException;
import ru.ixravik.xbrl.core.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.core.exception.UploadException;
import ru.ixravik.xbrl.core.exception.XbrlExportException;
import ru.ixravik.xbrl.core.exception.XbrlImportException;
import ru.ixravik.xbrl.core.exception.ZipExtractFileException;
import ru.ixravik.xbrl.core.model.XbrlPeriod;
import ru.ixravik.xbrl.core.model.XbrlTaxonomyParameter;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model.web.rest.RoleDTO;
import ru.ixravik.xbrl.core.service.CompressedXbrlPackageService;
import ru.ixravik.xbrl.core.service.UpdateService;
import ru.ixravik.xbrl.core.service.XbrlPackageService;
import ru.ixravik.xbrl.core.service.tablelinkbase.XBRLTaxonomyParameterService;

@RestController
@RequestMapping("xbrl-package")
public class XbrlPackageController {


    private static final Logger log = LoggerFactory.getLogger(XbrlPackageController.class);

    private final XbrlPackageService xbrlPackageService;

    private final UpdateService updateService;

    private final XBRLTaxonomyParameterService xbrlTaxonomyParameterService;

    private final CompressedXbrlPackageService compressedXbrlPackageService;

    private final PpedProperties ppedProperties;

    private final XbrlPackageRequisitesService xbrlPackageRequisitesService;

    @GetMapping("/")
    public List<XbrlPackage> list() {
        // prepareForUI is used as the mapping function, so each list element is replaced by
        // whatever prepareForUI returns.
        return xbrlPackageService.list().stream().map(xbrlPackageService::prepareForUI).collect(Collectors.toList());
    }

    @GetMapping("/last")
    public XbrlPackage findLast() {
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        // When no last package exists, UpdateService's recovery result is returned instead,
        // without going through prepareForUI.
        if (xbrlPackage != null) {
            xbrlPackageService.prepareForUI(xbrlPackage);
        } else {
            xbrlPackage = updateService.recoveryPackage();
        }
        return xbrlPackage;
    }

    @GetMapping("/is-empty")
    public boolean isEmptyReport() {
        return xbrlPackageService.isEmpty();
    }

    @GetMapping("/{id}")
    public XbrlPackage find(@PathVariable("id") Long id) throws NotFoundException {
        XbrlPackage xbrlPackage = xbrlPackageService.find(id);
        // prepareForUI's return value is ignored here, and the instance returned is the one found
        // by the service.
        xbrlPackageService.prepareForUI(xbrlPackage);
        return xbrlPackage;
    }

    @PostMapping("/open")
    public XbrlPackage open(@RequestParam("fileName") String fileName) throws UploadException, XbrlImportException, ZipExtractFileException, XbrlExportException, TaxonomyNotFoundException, NotFoundException, IncompatibleSchemaRefException, IncorrectPackageException {

        // The cancel state is reset before the work starts; cancelProcessing at "/cancel" is the
        // other side of this state.
        xbrlPackageService.resetCancelPackageProcess();

        XbrlPackage xbrlPackage;
        try {
            xbrlPackage = xbrlPackageService.open(fileName);
        }
        catch (DataBindingException | IOException | java.lang.NullPointerException e) {
            throw new IncorrectPackageException();
        }

        xbrlPackageService.prepareForUI(xbrlPackage);
        updateService.saveCurrentPackagePath(xbrlPackage);
        return xbrlPackage;
    }

    /**
     * The upload variant of open; allowOverwrite is passed to the service to decide what happens
     * when a file of that name already exists.
     */
    @PostMapping("/openFile")
    public XbrlPackage open(@RequestParam("file") MultipartFile file, @RequestParam("allowOverwrite") boolean allowOverwrite) throws UploadException, XbrlImportException, ZipExtractFileException, XbrlExportException, RemoveFileException, CancelledException, TaxonomyNotFoundException, NotFoundException, MoveFileException, IncompatibleSchemaRefException, IncorrectPackageException, FileAlreadyExistsException {

        xbrlPackageService.resetCancelPackageProcess();

        XbrlPackage xbrlPackage;
        try {
            xbrlPackage = xbrlPackageService.open(file, allowOverwrite);
        } catch (FileAlreadyExistsException e) {
            throw e;
        } catch (DataBindingException | IOException | java.lang.NullPointerException e) {
            log.error("ошибка Rest openFile", e);
            throw new IncorrectPackageException();
        } catch (Exception e) {
            log.error("Критическая ошибка Rest openFile", e);
            throw new IncorrectPackageException();
        }

        xbrlPackageService.prepareForUI(xbrlPackage);
        updateService.saveCurrentPackagePath(xbrlPackage);
        return xbrlPackage;
    }

    @PostMapping("/")
    public XbrlPackage create(@RequestBody XbrlPackage xbrlPackage,
                              @RequestParam("allowOverwrite") boolean allowOverwrite)
            throws UploadException, TaxonomyNotFoundException, NotFoundException, XbrlExportException, FileAlreadyExistsException, AccessDeniedDirectoryException, SavePackageException {

        xbrlPackageService.resetCancelPackageProcess();

        // The context period is optional; when present, its owning package is set to this instance
        // before create runs.
        if (xbrlPackage.getContextPeriod() != null) {
            xbrlPackage.getContextPeriod().setXbrlPackage(xbrlPackage);
        }
        // create returns a separate instance. Its id is used for the final save and it is what the
        // endpoint returns, while the UI preparation and current-path steps below receive the
        // request body instance.
        XbrlPackage created = xbrlPackageService.create(xbrlPackage, allowOverwrite);

        // подготовить экземпляр пакета для интерфейса
        xbrlPackageService.prepareForUI(xbrlPackage);

        // сохранить как текущий пакет
        updateService.saveCurrentPackagePath(xbrlPackage);

        // сохранить пакет
        xbrlPackageService.save(created.getId());

        return created;
    }

    @PutMapping("/{id}/save")
    public void save(@PathVariable("id") Long id) throws NotFoundException, SavePackageException, AccessDeniedDirectoryException {
        xbrlPackageService.save(id);
    }

    @PostMapping("/{id}/close")
    public void close(@PathVariable("id") Long id) throws RemoveFileException, NotFoundException, IOException {
        // The current-package record is deleted before close runs, so if close throws, the record
        // is already gone.
        updateService.deletePackagePath();
        xbrlPackageService.close(id);
    }

    @PostMapping("/{id}/save-reporting-package")
    public void saveReportingPackage(@PathVariable("id") Long xbrlPackageId,
                                     @RequestParam("packageDate") Long packageDateLong) throws MoveFileException, NotFoundException, SavePackageException, AccessDeniedDirectoryException {
        // packageDate arrives as milliseconds since the epoch, which the Date(long) constructor
        // expects.
        Date packageDate = new Date(packageDateLong);
        xbrlPackageService.saveReportingPackage(xbrlPackageId, packageDate);
    }

    @GetMapping("/{id}/periods")
    public List<XbrlPeriod> findPeriods(@PathVariable("id") Long id) throws NotFoundException, BadRequestException {
        return xbrlPackageService.findPackagePeriodList(id);
    }

    /**
     * Both paths map here. On the shorter path roleId is null and is passed to the service as
     * null.
     */
    @PostMapping(value = {"/{id}/period", "/{id}/period/{roleId}"})
    public List<XbrlPeriod> createPeriod(
            @PathVariable("id") Long id,
            @PathVariable(value = "roleId", required = false) Long roleId,
            @RequestBody XbrlPeriod xbrlPeriod) throws NotFoundException, BadRequestException {
        // A null period or a missing start date is rejected with BadRequestException before the
        // service is called; the end date is not checked here.
        if (xbrlPeriod == null) {
            log.info("Добавление периода. Период = null");
            throw new BadRequestException();
        }
        if (xbrlPeriod.getStart() == null) {
            log.info("Добавление периода. Не указана дата начала периода");
            throw new BadRequestException();
        }
        return xbrlPackageService.createPeriod(id, roleId, xbrlPeriod);
    }

    @PutMapping("{id}/period/{periodId}")
    public List<XbrlPeriod> updatePeriod(@PathVariable("id") Long id, @PathVariable("periodId") Long periodId, @RequestBody XbrlPeriod xbrlPeriod) throws NotFoundException {
        return xbrlPackageService.updatePeriod(id, periodId, xbrlPeriod);
    }

    /**
     * confirm defaults to false when the query parameter is absent, and the service receives it
     * together with the optional roleId.
     */
    @DeleteMapping(value = {"/{id}/period/{periodId}", "/{id}/period/{periodId}/{roleId}"})
    public RoleDTO deletePeriod(
            @PathVariable("id") Long id,
            @PathVariable("periodId") Long periodId,
            @PathVariable(value = "roleId", required = false) Long roleId,
            @RequestParam(required = false, defaultValue = "false") boolean confirm) throws NotFoundException, BadRequestException {
        return xbrlPackageService.deletePeriod(id, periodId, roleId, confirm);
    }

    /**
     * The single state flag is applied to the package's whole period list, and the resulting list
     * is returned.
     */
    @PutMapping("{id}/period/toggle/{state}")
    public List<XbrlPeriod> togglePeriodList(@PathVariable("id") Long id, @PathVariable("state") Boolean state) throws NotFoundException {
        return xbrlPackageService.togglePeriodList(id, state);
    }

    @PostMapping("/cancel")
    public void cancelProcessing() {
        xbrlPackageService.cancelProcessing();
    }

    @GetMapping("/taxonomy/parameters")
    public List<XbrlTaxonomyParameter> readParamsFromTaxonomy(@RequestParam("taxonomy") String taxonomy) throws NotFoundException {
        return xbrlTaxonomyParameterService.readParamsFromTaxonomy(taxonomy);
    }

    @GetMapping("/download")
    public ResponseEntity<?> downloadPackage(@RequestParam(name = "fileName", required = false) String fileName) {
        String packageName = fileName;
        // With no file name given, the name is built from the current package name plus the
        // configured package extension. If there is no current package either, packageName stays
        // null and the check below answers 400.
        if (fileName == null || fileName.isEmpty()) {
            XbrlPackage xbrlPackage = xbrlPackageService.currentPackage();
            if (xbrlPackage != null) {
                packageName = xbrlPackage.getName() + ppedProperties.getPackageExtension();
            }
        }
        if (packageName == null || packageName.isEmpty()) {
            return ResponseEntity.badRequest().body(null);
        }
        // The name is joined to the storage directory as given, so it may contain "..", and only
        // the later check decides whether the resolved file is acceptable.
        String filePath = ppedProperties.getStorage().getXbrlStorage() + File.separator + packageName;
        File file = new File(filePath);
        if (!file.exists()) {
            return ResponseEntity.badRequest().body(null);
        }
        // запрошенный файл должен лежать внутри хранилища пакетов
        File storageDir = new File(ppedProperties.getStorage().getXbrlStorage());
        // Both paths are made absolute and normalized before the comparison. For example,
        // "storage/../other.pkg" normalizes to a sibling of storage and fails Path.startsWith,
        // which compares whole name elements, so the request gets 400. The existence check runs
        // first, and a missing file and an outside file both answer 400.
        if (!file.toPath().toAbsolutePath().normalize()
                .startsWith(storageDir.toPath().toAbsolutePath().normalize())) {
            return ResponseEntity.badRequest().body(null);
        }
        // Only the last extension is dropped: "report.v1.zip" gives "report.v1", to which the
        // configured package extension is appended. A name whose only dot is at position 0 is kept
        // whole.
        int pos = file.getName().lastIndexOf(".");
        String nameWithoutExtension = pos > 0 ? file.getName().substring(0, pos) : file.getName();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        headers.setContentLength(file.length());
        // The attachment filename is given with the UTF-8 charset so that Spring encodes non-ASCII
        // package names in the header.
        ContentDisposition contentDisposition = ContentDisposition.builder("attachment")
                .filename(nameWithoutExtension + ppedProperties.getPackageExtension(), StandardCharsets.UTF_8)
                .build();
        headers.setContentDisposition(contentDisposition);
        // The file is wrapped in a FileSystemResource rather than read into memory here, and the
        // length set above comes from File.length.
        return new ResponseEntity<>(new FileSystemResource(file), headers, HttpStatus.OK);
    }

    /**
     * All six collaborators are injected through this constructor and stored in final fields.
     */
    public XbrlPackageController(final XbrlPackageService xbrlPackageService, final UpdateService updateService, final XBRLTaxonomyParameterService xbrlTaxonomyParameterService, final CompressedXbrlPackageService compressedXbrlPackageService, final PpedProperties ppedProperties, final XbrlPackageRequisitesService xbrlPackageRequisitesService) {
        this.xbrlPackageService = xbrlPackageService;
        this.updateService = updateService;
        this.xbrlTaxonomyParameterService = xbrlTaxonomyParameterService;
        this.compressedXbrlPackageService = compressedXbrlPackageService;
        this.ppedProperties = ppedProperties;
        this.xbrlPackageRequisitesService = xbrlPackageRequisitesService;
    }
}
