/*
 * Turns a report registry entry into a DTO for display, copying ids, dates, state and version
 * fields and adding facts read from disk. The package file name is checked against the XBRL
 * storage directory, and the printed xlsx and docx names derived from it are checked the same way,
 * so a file that is not there becomes an empty string. The uid is cut from the package file name.
 * The reverse conversion returns null.
 */
package ru.ixravik.delta.pped.model.converterDTO;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.ixravik.delta.pped.model.dto.DtoReportReestr;
import ru.ixravik.xbrl.core.model_main.ReportReestrEntry;
import ru.ixravik.xbrl.core.service.system.ParameterServiceImpl;
import ru.ixravik.xbrl.core.utils.FileUtils;
import ru.ixravik.xbrl.core.utils.TemplateUtils;

@Component
public class ReportReestrDtoConverter extends BaseConverter<ReportReestrEntry, DtoReportReestr> {

    private static final Logger log = LoggerFactory.getLogger(ReportReestrDtoConverter.class);

    @Autowired
    private ParameterServiceImpl parameterService;

    @Override
    public DtoReportReestr toDto(ReportReestrEntry source) {
        DtoReportReestr reportReestrDto = new DtoReportReestr();
        reportReestrDto.setId(source.getId());
        reportReestrDto.setFileName(source.getPackageFileName());
        reportReestrDto.setDateReestr(source.getLastChanges());
        // A missing delta registry id is shown as "-" instead of null.
        String deltaRegistryId = (source.getDeltaReestrId() == null ? "-" : source.getDeltaReestrId().toString());
        reportReestrDto.setDeltaRegistryId(deltaRegistryId);
        reportReestrDto.setState(source.getLastState());
        reportReestrDto.setReportDate(source.getReportDate());
        reportReestrDto.setUserDefinedId(source.getUserDefinedId());
        String dir = ppedProperties.getStorage().getXbrlStorage();
        // reportFileExists returns either the name or an empty string, so a non-empty result means
        // the package file is present.
        reportReestrDto.setFileExists(!StringUtils.isEmpty(reportFileExists(dir, reportReestrDto.getFileName())));
        reportReestrDto.setPrintedFileNameXlsx(reportFileExists(dir, TemplateUtils.getPrintedFileNameFromPackageFileName(reportReestrDto.getFileName(), "xlsx")));
        reportReestrDto.setPrintedFileNameDocx(reportFileExists(dir, TemplateUtils.getPrintedFileNameFromPackageFileName(reportReestrDto.getFileName(), "docx")));
        reportReestrDto.setUid(getUidFromPackageFileName(reportReestrDto.getFileName()));
        reportReestrDto.setMetadataVersion(source.getMetadataVersion());
        reportReestrDto.setTaxonomyDescriptionVersion(source.getTaxonomyDescriptionVersion());
        reportReestrDto.setEntryPointVersion(source.getEntryPointVersion());
        reportReestrDto.setPackInfo(source.getPackInfo());
        reportReestrDto.setReportClosedDate(source.getReportClosedDate());
        return reportReestrDto;
    }

    /**
     * Returns fileName itself when the file exists under ppedDir and an empty string otherwise, so
     * callers can use the result both as a flag and as a name.
     */
    private String reportFileExists(String ppedDir, String fileName) {
        if (FileUtils.exists(ppedDir, fileName)) return fileName;
        return "";
    }

    /**
     * Takes the second underscore-separated part and cuts it at its last dot: "r_ab12.zip" gives
     * "ab12", "r_b_c.zip" gives "b" and "r_b.c.zip" gives "b.c". A null name, a name with no
     * underscore, or one like "a_" (split drops the trailing empty part) is logged and yields
     * null.
     */
    public String getUidFromPackageFileName(String name) {
        if (name != null && name.contains("_")) {
            String[] parts = name.split("_");
            if (parts.length > 1) {
                if (parts[1].indexOf(".") > 0) {
                    return parts[1].substring(0, parts[1].lastIndexOf("."));
                } else {
                    return parts[1];
                }
            }
        }
        log.error("Error getting uid from package name " + name);
        return null;
    }


    @Override
    public ReportReestrEntry toBaseObject(DtoReportReestr base) {
        return null;
    }
}
