/*
 * Declares the service contract for print templates: listing and looking them up by entry point or
 * taxonomy version, uploading template archives, building a Template from mapping and delta XML,
 * exporting forms and templates, and deleting them. A second group works on axis data: it walks
 * AxisMemberHierarchy trees into code maps and ColumnHeader trees, expands open axes into lists of
 * AspectData combinations, and tests whether aspects belong to one another. The map and list types
 * line up so that one method's output can feed another, such as fillDimensionValues into
 * buildZAxisDataCortege.
 */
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

public interface TemplateService {

    List<Template> getList();

    List<Template> getSortedList();

    List<Template> listByEntryPoint(String entryPoint);

    /**
     * Narrows listByEntryPoint by an entry point date and a version string as well.
     */
    List<Template> listByEntryPointVersion(String entryPoint, Date entryPointDate, String entryPointVersion);

    List<Template> listByTaxonomyVersion(String taxonomyVersion);

    int getNextTemplateVersion(String entryPoint);

    Template find(Long id) throws NotFoundException;

    /**
     * isUpdate is passed through to upload processing. The MultipartFile overload
     * takes no MetadataInfo.
     */
    boolean uploadLocal(String localPath,
                        boolean isUpdate,
                        MetadataInfo metadataInfo) throws UploadException, ZipExtractFileException, ZipException, IncorrectTemplateArchiveException, TemplateArchiveEncryptionException, IOException, MappingNotFoundException, DeltaNotFoundException, TemplateNotFoundException, WrongTemplatePackageFilesNumberException, DeltaTagNameNotCorrectException, TemplateXmlException;

    /**
     * Uploads from a web multipart file and declares the same exception list as the local-path
     * overload.
     */
    boolean uploadLocal(MultipartFile file, boolean isUpdate) throws UploadException, ZipExtractFileException, ZipException, IncorrectTemplateArchiveException, TemplateArchiveEncryptionException, IOException, MappingNotFoundException, DeltaNotFoundException, TemplateNotFoundException, WrongTemplatePackageFilesNumberException, DeltaTagNameNotCorrectException, TemplateXmlException;

    /**
     * Takes two separate streams: the mapping XML and the delta XML.
     */
    Template processLoadedTemplate(InputStream mappingInputStream, InputStream deltaInputStream) throws ZipExtractFileException, IOException, DeltaNotFoundException, MappingNotFoundException, DeltaTagNameNotCorrectException;

    Map<String, String> prepareParameterMap();

    /**
     * multipleFiles chooses one file or several, and allowOverwriteFile lets an existing file be
     * replaced. The returned String is the result of the export.
     */
    String exportForm(Long templateId, String localPath, boolean multipleFiles, String mainZDim, boolean allowOverwriteFile)
            throws IOException, NotFoundException, XMLStreamException, FileAlreadyExistsException, WriteFileException, RewritableFileOpenException, ZipException, TemplateArchiveEncryptionException, IncorrectTemplateArchiveException, TemplateNotFoundException;

    /**
     * Declares IOException alongside the template exceptions, so deletion can fail on file I/O as
     * well as on a missing template.
     */
    void delete(Long id) throws NotFoundException, IOException, TemplateNotFoundException, DeleteTemplateException, TemplateDoesNotExistException;

    /**
     * Returns void, so its output reaches the caller only through the passed codes map, the aspect
     * list or implementation state.
     */
    void fillAxisCodes(Map<String, List<AspectData>> codes, AxisMemberHierarchy parent, String currentBranchCode, List<AspectData> currentAspectData);

    /**
     * Also void: the caller supplies the Map<String, AxisMemberHierarchy> and gets results only
     * through it or implementation state.
     */
    void fillCodeItems(Map<String, AxisMemberHierarchy> codeItems, AxisMemberHierarchy parent, String currentBranchCode);

    /**
     * Builds the header tree from parent under parentHeader. fillColumnsColspan and
     * findLeaveHeaders then work on that tree.
     */
    void buildColumnsHierarchy(String roleCode, ColumnHeader parentHeader, AxisMemberHierarchy parent, String currentBranchCode);

    void fillColumnsColspan(ColumnHeader columnHeader);

    /**
     * Takes the result list as its first argument, so the caller creates it and reads the leaf
     * headers from it after the call.
     */
    void findLeaveHeaders(List<ColumnHeader> leaves, ColumnHeader parent);

    Map<AspectData, Map<String, String>> fillDimensionValues(List<AspectData> dimensions);

    Set<String> getZAxisTitlesForTemplate(Long id) throws NotFoundException, IOException;

    /**
     * Input and output have the same type as the codes map of fillAxisCodes, so the result keeps
     * the same shape as its input.
     */
    Map<String, List<AspectData>> processZCodes(Map<String, List<AspectData>> templateZCodes);

    /**
     * Each inner list is one combination of aspects. With hideParents set, only rows that reach
     * the axis's last aspect are kept.
     */
    List<List<AspectData>> expandOpenAxis(List<AspectData> axisData, String roleId, boolean hideParents);

    /**
     * Two overloads match either a whole cortege or a single aspect. The flag includeValue is
     * passed through as given.
     */
    boolean isBelong(List<AspectData> general, List<AspectData> part, boolean includeValue);

    boolean isBelong(List<AspectData> general, AspectData part, boolean includeValue);

    /**
     * Compares two single aspects; unlike isBelong, it takes no includeValue flag.
     */
    boolean haveSameParams(AspectData first, AspectData second);

    String getValueForExplicitDimension(AspectData ad);

    List<List<AspectData>> buildZAxisDataCortege(Map<AspectData, Map<String, String>> openAxisParams);

    /**
     * Takes all export settings in one ExportTemplateStruct. Unlike exportForm, it returns nothing
     * and can throw AccessDeniedDirectoryException.
     */
    void exportTemplate(ExportTemplateStruct exportTemplateStruct) throws FileAlreadyExistsException, WriteFileException, NotFoundException, IOException, RewritableFileOpenException, XMLStreamException, AccessDeniedDirectoryException;

    void clearClosedMemberCache();

    /**
     * Both printed-form lookups take only a path string, return a String and declare no checked
     * exceptions.
     */
    String getPrintedFormNameForLastPackage(String path);

    String getPrintedFormDateTime(String path);
}
