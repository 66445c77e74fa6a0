/*
 * Builds and edits XBRL report packages from header requisites such as document date, outgoing
 * number, comment, taxonomy and entry point. A new package gets a GUID-based name, all parameters
 * from the parameter service and a one-day context period before XbrlPackageService creates it.
 * Edits first try a fast path that applies when the document date is the same day as the current
 * period end. Then only the header parameters and fields are rewritten and a SAVE event goes to
 * the report registry. Otherwise the periods are deleted, rebuilt around the new date and the
 * package is updated with its old period.
 */
package ru.ixravik.delta.pped.service;

import com.sun.jna.platform.win32.Guid;

import java.io.IOException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.delta.pped.model.XbrlPackageRequisites;
import ru.ixravik.xbrl.core.exception.AccessDeniedDirectoryException;
import ru.ixravik.xbrl.core.exception.CancelledException;
import ru.ixravik.xbrl.core.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.core.exception.MoveFileException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.RemoveFileException;
import ru.ixravik.xbrl.core.exception.SavePackageException;
import ru.ixravik.xbrl.core.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.core.exception.UploadException;
import ru.ixravik.xbrl.core.exception.XbrlExportException;
import ru.ixravik.xbrl.core.exception.ZipExtractFileException;
import ru.ixravik.xbrl.core.model.XbrlParameter;
import ru.ixravik.xbrl.core.model.pkg.ContextPeriod;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model_main.ReportEvent;
import ru.ixravik.xbrl.core.service.CompressedXbrlPackageService;
import ru.ixravik.xbrl.core.service.UpdateService;
import ru.ixravik.xbrl.core.service.XbrlPackageService;
import ru.ixravik.xbrl.core.service.XbrlParameterService;
import ru.ixravik.xbrl.core.utils.FileUtils;

@Service
public class XbrlPackageRequisitesServiceImpl implements XbrlPackageRequisitesService {

    private static final Logger log = LoggerFactory.getLogger(XbrlPackageRequisitesServiceImpl.class);

    @Autowired
    private XbrlPackageService xbrlPackageService;

    @Autowired
    private XbrlParameterService xbrlParameterService;

    @Autowired
    private UpdateService updateService;

    @Autowired
    private CompressedXbrlPackageService compressedXbrlPackageService;

    @Autowired
    private PpedProperties ppedProperties;

    /**
     * Receives the SAVE event of each fast update, which records the package in the registry and
     * pushes it to Delta.
     */
    @Autowired
    private ReportReestrService reportReestrService;

    /**
     * Throws NotFoundException when no package is current; initAllLazy loads the lazy parts before
     * they change. On the fast path the in-memory package is returned without calling
     * xbrlPackageService.update.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public XbrlPackage updateCurrentRequisites(XbrlPackageRequisites requisites)
            throws MoveFileException, AccessDeniedDirectoryException, NotFoundException, SavePackageException,
            TaxonomyNotFoundException, CancelledException, UploadException {
        XbrlPackage updatingPackage = xbrlPackageService.currentPackage();
        if (updatingPackage == null) {
            throw new NotFoundException();
        }
        updatingPackage.initAllLazy();
		if (!fastUpdate(updatingPackage, requisites)) { // быстрое обновление по дате отчета
			// The old period is taken before deletion because update receives it with isMoveFacts
			// set; requisitesToPackage sets the new period before createPackagePeriods runs.
			ContextPeriod oldPeriod = updatingPackage.getContextPeriod();

			xbrlPackageService.deletePackagePeriods(updatingPackage);
			requisitesToPackage(requisites, updatingPackage);
			updatingPackage.isMoveFacts = true;

			xbrlPackageService.createPackagePeriods(updatingPackage);
			updatingPackage = xbrlPackageService.update(updatingPackage, oldPeriod);
		}
        return updatingPackage;
    }

	@Override
	public XbrlPackage createPackage(XbrlPackageRequisites requisites, boolean allowOverwrite)
			throws RemoveFileException, MoveFileException, FileAlreadyExistsException, TaxonomyNotFoundException,
			CancelledException, UploadException, NotFoundException,
			XbrlExportException, AccessDeniedDirectoryException, SavePackageException {
        XbrlPackage xbrlPackage = createNewPackage(requisites);
		return xbrlPackageService.create(xbrlPackage, allowOverwrite);
	}

	@Override
	public boolean fastUpdate(String fileName, XbrlPackageRequisites xbrlPackageRequisites) {
		// False means either that the dates differ or that extraction or I/O failed, which is
		// logged; the archive is rewritten only when the fast update applied.
		try {
			// Путь к упакованному пакету в хранилище
			String relPath = Paths.get(ppedProperties.getStorage().getXbrlStorage(), fileName).toString();
			// Преобразовываем относительный путь в абсолютный
			String filePathInternal = FileUtils.relativePathToAbsolute(relPath);
			// Распаковываем сам пакет
			XbrlPackage xbrlPackage = compressedXbrlPackageService.unmarshalXbrlPackage(filePathInternal);
			boolean res = fastUpdate(xbrlPackage, xbrlPackageRequisites);
			if (res) { // если изменено, то сохраняем
				compressedXbrlPackageService.marshalExistingXbrlPackage(filePathInternal, xbrlPackage);
            }
			return res;
		}
		catch (ZipExtractFileException | IOException e) {
			log.error("Fast update of package {} failed", fileName, e);
			return false;
		}
	}

	@Override
	public boolean fastUpdate(XbrlPackage xbrlPackage, XbrlPackageRequisites xbrlPackageRequisites) {
		// isSameDay ignores the time of day and throws IllegalArgumentException on a null date; on
		// a different day nothing is changed and false tells the caller to rebuild the periods.
		if (DateUtils.isSameDay(xbrlPackageRequisites.getDocumentDate(),
				xbrlPackage.getContextPeriod().getEndDate())) { // проверка быстрого обновления
			// переносим из заголовка
			refreshParameters(xbrlPackageRequisites, xbrlPackage);
			xbrlPackage.setOutgoingNumber(xbrlPackageRequisites.getOutgoingNumber());
			xbrlPackage.setPackInfo(xbrlPackageRequisites.getPackInfo());
			// регистрация изменения
			reportReestrService.registerEvent(ReportEvent.SAVE, xbrlPackage);
			return true;
		}
		return false;
	}

	/**
	 * Every parameter whose QName matches ignoring case is set, and no match leaves the list
	 * unchanged; the Date overload below does the same through setValue.
	 */
	private void setXbrlParameter(List<XbrlParameter> params, String name, String value) {
        params.
                stream().
                filter(xbrlParameter -> StringUtils.equalsIgnoreCase(xbrlParameter.getQName(), name)).
                forEach(xbrlParameter -> xbrlParameter.setStringValue(value));
    }

    private void setXbrlParameter(List<XbrlParameter> params, String name, java.util.Date value) {
        params.
                stream().
                filter(xbrlParameter -> StringUtils.equalsIgnoreCase(xbrlParameter.getQName(), name)).
                forEach(xbrlParameter -> xbrlParameter.setValue(value));
    }

    /**
     * For document date D the reference period runs from the day before D to D.
     */
    private void refreshParameters(XbrlPackageRequisites requisites, XbrlPackage xbrlPackage) {
        List<XbrlParameter> params = xbrlPackage.getXbrlParameters();
        setXbrlParameter(params, "par:OutgoingNumber", requisites.getOutgoingNumber());
        setXbrlParameter(params, "par:DateDoc", requisites.getDocumentDate());
        setXbrlParameter(params, "par:refPeriodStart",
                ru.ixravik.delta.pped.utils.DateUtils.addDays(requisites.getDocumentDate(), -1));
        setXbrlParameter(params, "par:refPeriodEnd", requisites.getDocumentDate());
        setXbrlParameter(params, "par:Comment", requisites.getPackInfo());
    }

    private XbrlPackage createNewPackage(XbrlPackageRequisites requisites) {
        XbrlPackage xbrlPackage = new XbrlPackage();
        xbrlPackage.setTaxonomyVersion(requisites.getMetadataVersion());
        xbrlPackage.setTaxonomyDescriptionVersion(requisites.getDescriptionMetadataVersion());
        xbrlPackage.setPathToXsd(requisites.getEntryPointPath());
        xbrlPackage.setEntryPointVersion(requisites.getEntryPointVersion());
        // Braces are stripped from the GUID text; the name then looks like "IssDoc12_<uid>" for an
        // entry point ending in "12.xsd".
        xbrlPackage.setUid(Guid.GUID.newGuid().toGuidString().replaceAll("\\{|\\}", ""));
        xbrlPackage.setName("IssDoc" + getEntryPointXsdNum(requisites.getEntryPointPath()) + "_" + xbrlPackage.getUid());
        xbrlPackage.setPathForPackage(xbrlPackageService.xbrlDefaultPath());
        // Parameters are created from the taxonomy, read back and linked to the package before
        // requisitesToPackage writes header values into them.
        xbrlParameterService.createAllFromTaxonomy(requisites.getMetadataVersion());
        xbrlPackage.getXbrlParameters().addAll(xbrlParameterService.findAll());
        xbrlPackage.getXbrlParameters().forEach(p -> p.setXbrlPackage(xbrlPackage));
        requisitesToPackage(requisites, xbrlPackage);
        return xbrlPackage;
    }

    /**
     * Shared by creation and the full update: sets a single-day period on the document date, links
     * it back to the package and takes the year from that date.
     */
    private void requisitesToPackage(XbrlPackageRequisites requisites, XbrlPackage xbrlPackage) {
        refreshParameters(requisites, xbrlPackage);
        xbrlPackage.setOutgoingNumber(requisites.getOutgoingNumber());
        xbrlPackage.setPackInfo(requisites.getPackInfo());
        xbrlPackage.setContextPeriod(createSingleContextPeriod(requisites.getDocumentDate()));
        xbrlPackage.getContextPeriod().setXbrlPackage(xbrlPackage);
        xbrlPackage.setYear(ru.ixravik.delta.pped.utils.DateUtils.getYear(requisites.getDocumentDate()));
    }

    private Integer getEntryPointXsdNum(String pathToXsd) {
        // Captures the digits just before ".xsd" that follow a non-digit, e.g. "ep_f0409.xsd"
        // gives 409; with no such digits the result is 0, and lowercasing lets ".XSD" match.
        Pattern p = Pattern.compile("^.*[^\\d](\\d+)\\.xsd$");
        Matcher m = p.matcher(pathToXsd.toLowerCase(Locale.ROOT));
        return Integer.parseInt(m.find() ? m.replaceAll("$1") : "0");
    }

    /**
     * Period number 1 starts and ends on the date; the title repeats it as yyyy-MM-dd in the
     * default time zone.
     */
    private ContextPeriod createSingleContextPeriod(java.util.Date date) {
        ContextPeriod contextPeriod = new ContextPeriod();
        contextPeriod.setPeriodNumber(1);
        contextPeriod.setStartDate(date);
        contextPeriod.setEndDate(date);
        String stringDate = new SimpleDateFormat("yyyy-MM-dd").format(date);
        contextPeriod.setTitle(stringDate + " - " + stringDate);
        return contextPeriod;
    }
}
