package ru.ixravik.xbrl.core.service.printtemplate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.lingala.zip4j.exception.ZipException;

import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.pped.model.xml.metadata.MetadataInfo;
import ru.ixravik.xbrl.core.controller.import_export.ExportTemplateStruct;
import ru.ixravik.xbrl.core.exception.AccessDeniedDirectoryException;
import ru.ixravik.xbrl.core.exception.DeleteTemplateException;
import ru.ixravik.xbrl.core.exception.DeltaNotFoundException;
import ru.ixravik.xbrl.core.exception.DeltaTagNameNotCorrectException;
import ru.ixravik.xbrl.core.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.core.exception.IncorrectTemplateArchiveException;
import ru.ixravik.xbrl.core.exception.MappingNotFoundException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.RewritableFileOpenException;
import ru.ixravik.xbrl.core.exception.TemplateArchiveEncryptionException;
import ru.ixravik.xbrl.core.exception.TemplateDoesNotExistException;
import ru.ixravik.xbrl.core.exception.TemplateNotFoundException;
import ru.ixravik.xbrl.core.exception.UploadException;
import ru.ixravik.xbrl.core.exception.WriteFileException;
import ru.ixravik.xbrl.core.exception.WrongTemplatePackageFilesNumberException;
import ru.ixravik.xbrl.core.exception.ZipExtractFileException;
import ru.ixravik.xbrl.core.model.tableLinkBase.AxisMemberHierarchy;
import ru.ixravik.xbrl.core.model.web.rest.ColumnHeader;
import ru.ixravik.xbrl.core.model_main.Template;
import ru.ixravik.xbrl.core.service.printtemplate.exception.TemplateXmlException;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;

/**
 * Print template storage, import and export, plus the axis and column helpers used when building
 * forms.
 */
public interface TemplateService {

    List<Template> getList();

    List<Template> getSortedList();

    List<Template> listByEntryPoint(String entryPoint);

    List<Template> listByEntryPointVersion(String taxonomyVersion, Date caseDate, String entryPoint);

    List<Template> listByTaxonomyVersion(String taxonomyVersion);

    /**
     * Versions are counted per entry point, so two entry points can each hold the same version
     * number.
     */
    int getNextTemplateVersion(String entryPoint);

    Template find(Long id) throws NotFoundException;

    /**
     * allowMappingIgnoring is passed through to upload processing. The MultipartFile overload
     * takes no MetadataInfo.
     */
    boolean uploadLocal(String fileName,
                        boolean allowMappingIgnoring,
                        MetadataInfo metadataInfo) throws UploadException, ZipExtractFileException, ZipException, IncorrectTemplateArchiveException, TemplateArchiveEncryptionException, IOException, MappingNotFoundException, DeltaNotFoundException, TemplateNotFoundException, WrongTemplatePackageFilesNumberException, DeltaTagNameNotCorrectException, TemplateXmlException;

    boolean uploadLocal(MultipartFile file, boolean allowMappingIgnoring) throws UploadException, ZipExtractFileException, ZipException, IncorrectTemplateArchiveException, TemplateArchiveEncryptionException, IOException, MappingNotFoundException, DeltaNotFoundException, TemplateNotFoundException, WrongTemplatePackageFilesNumberException, DeltaTagNameNotCorrectException, TemplateXmlException;

    /**
     * Takes two separate streams: the template XML and the JSON for files with delta templates.
     */
    Template processLoadedTemplate(InputStream templateXmlStream, InputStream filesWithDeltaTemplateJsonStream) throws ZipExtractFileException, IOException, DeltaNotFoundException, MappingNotFoundException, DeltaTagNameNotCorrectException;

    Map<String, String> prepareParameterMap();

    /**
     * packed and setCheckSum choose the output form. The returned String is the result of the
     * export.
     */
    String exportForm(Long ident, String path, boolean packed, String fileNamePrefix, boolean setCheckSum)
            throws IOException, NotFoundException, XMLStreamException, FileAlreadyExistsException, WriteFileException, RewritableFileOpenException, ZipException, TemplateArchiveEncryptionException, IncorrectTemplateArchiveException, TemplateNotFoundException;

    void delete(Long id) throws NotFoundException, IOException, TemplateNotFoundException, DeleteTemplateException, TemplateDoesNotExistException;

    void fillAxisCodes(Map<String, List<AspectData>> source, AxisMemberHierarchy mh, String axisCode, List<AspectData> localCodes);

    void fillCodeItems(Map<String, AxisMemberHierarchy> localMap, AxisMemberHierarchy mh, String currentAxisCode);

    /**
     * Builds the header tree from mh under parentCode. fillColumnsColspan and findLeaveHeaders
     * then work on that tree.
     */
    void buildColumnsHierarchy(String currentAxisCode, ColumnHeader parentCode, AxisMemberHierarchy mh, String upperAxisCode);

    void fillColumnsColspan(ColumnHeader level);

    void findLeaveHeaders(List<ColumnHeader> children, ColumnHeader parent);

    Map<AspectData, Map<String, String>> fillDimensionValues(List<AspectData> dimensions);

    Set<String> getZAxisTitlesForTemplate(Long id) throws NotFoundException, IOException;

    Map<String, List<AspectData>> processZCodes(Map<String, List<AspectData>> templateZCodes);

    /**
     * Each inner list is one combination of aspects. With displayOnlyUsed set, the expansion is
     * limited to used values.
     */
    List<List<AspectData>> expandOpenAxis(List<AspectData> aspects, String openAxisCode, boolean displayOnlyUsed);

    /**
     * Two overloads match either a whole cortege or a single aspect. The flag t is passed through
     * as given.
     */
    boolean isBelong(List<AspectData> aspects, List<AspectData> cortege, boolean t);

    boolean isBelong(List<AspectData> aspects, AspectData aspect, boolean t);

    boolean haveSameParams(AspectData a1, AspectData a2);

    String getValueForExplicitDimension(AspectData ad);

    List<List<AspectData>> buildZAxisDataCortege(Map<AspectData, Map<String, String>> openAxisParams);

    void exportTemplate(ExportTemplateStruct exportTemplateStruct) throws FileAlreadyExistsException, WriteFileException, NotFoundException, IOException, RewritableFileOpenException, XMLStreamException, AccessDeniedDirectoryException;

    /**
     * Clears only the closed member cache, not templates themselves.
     */
    void clearClosedMemberCache();

    String getPrintedFormNameForLastPackage(String path);

    String getPrintedFormDateTime(String path);
}
