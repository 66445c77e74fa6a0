/*
 * Holds the codes and file-name parts used by template export, and builds titles and file paths
 * from them. getTitleCode picks a header title for a column or row, either a code made of the role
 * and axis codes or a label. The path helpers join a directory with prefix + entry-point base name
 * + "_" + current date + "_" + version + extension. getPrintedFileNameFromPackageFileName maps a
 * document file name from a package to its printed-form name.
 */
package ru.ixravik.xbrl.core.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import ru.ixravik.xbrl.core.controller.import_export.ExportTemplateStruct;
import ru.ixravik.xbrl.core.model.tableLinkBase.AxisMemberHierarchy;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;

public class TemplateUtils {
    /**
     * TITLE_PREFIX, OPEN_AXIS_SYMBOL and MAPPING_CODE_SEPARATOR shape the code titles built in
     * getTitleCode, so changing them changes every such title.
     */
    public static final String TITLE_PREFIX = "C_";
    public static final String TRANSPOSITION_PREFIX = "T_";
    public static final String HIDE_PREFIX = "H_";
    public static final String MULTIPLIER_PREFIX = "M_";
    public static final String RANGE_PREFIX = "R_";
    public static final String SKIP_CORTEGE_CELL_CODE = "<->";
    public static final String OPEN_AXIS_SYMBOL = "N";
    public static final String DYNAMIC_AXIS_SYMBOL = "D";
    public static final String Z_AXIS_SYMBOL = "Z";
    public static final String MAPPING_CODE_SEPARATOR = ":";
    public static final String LABEL_FOR_CELL_SEPARATOR = "_L_";
    public static final String SUBSTITUTION_SEPARATOR = "_S_";
    public static final String CASE_SEPARATOR = "_CASE_";
    public static final String FRACTION_SEPARATOR = "_FRACTION_";
    public static final String THEN_SEPARATOR = "_THEN_";
    public static final String ELSE_SEPARATOR = "_ELSE_";
    public static final String AND = "_AND_";
    public static final String OR = "_OR_";
    public static final String EQ = "_EQ_";
    public static final String NEQ = "_NEQ_";
    public static final String NULL_VALUE = "_NULL_";
    public static final String HIDE_CELL = "_HIDE_";
    public static final String AXIS_CODE_SEPARATOR = "-";
    public static final String UNKNOWN_ROLE = "***NO SUCH ROLE***";
    public static final String UNKNOWN_CODE = "***UNKNOWN CODE***";
    public static final String GLOBAL_PARAMETERS = "Глобальные параметры";
    /**
     * Prefixes and extensions combined by getFileName; DELTA_EXTENSION follows MAPPING_EXTENSION,
     * so delta and mapping files share an extension.
     */
    public static final String TEMPLATE_PREFIX = "Template_";
    public static final String MAPPING_PREFIX = "Mapping_";
    public static final String DELTA_PREFIX = "Delta_";
    public static final String PACKAGE_PREFIX = "Package_";
    public static final String TEMPLATE_EXTENSION = ".xlsx";
    public static final String MAPPING_EXTENSION = ".xml";
    public static final String DELTA_EXTENSION = MAPPING_EXTENSION;
    public static final String INTERNAL_PACKAGE_EXTENSION = ".prt";
    public static final String EXTERNAL_PACKAGE_EXTENSION = ".zip";
    public static final String PASSWORD = "PASSWORD_PLACEHOLDER";
    /**
     * Количество стандартных файлов в наборе при экспорте шаблонов
     */
    public static final int STANDARD_TEMPLATE_FILES_SET_SIZE = 3;

    public static String getTitleCode(boolean isForColumns, String roleCode, String xCode, String yCode, AxisMemberHierarchy child) {
        String title;
        // && binds tighter than ||, so this reads as (columns and the x code has "N") or (rows and
        // the y code has "N"); an "N" anywhere in the code counts. Role "R1", x "N2" and y "3"
        // give "C_R1:N2:3".
        if (isForColumns && xCode.contains(OPEN_AXIS_SYMBOL) || (!isForColumns && yCode.contains(OPEN_AXIS_SYMBOL))) {
            title = TITLE_PREFIX + roleCode + MAPPING_CODE_SEPARATOR + xCode + MAPPING_CODE_SEPARATOR + yCode;
        } else if (StringUtils.isBlank(child.getLabel())) {
            List<String> labels = new ArrayList<>();
            List<AspectData> aspectDataList = child.getAspectDataList();
            List<AspectData> filteredList = aspectDataList.stream().filter(a -> a.getType() != AspectType.PARAMS_PERIOD).collect(Collectors.toList());
            // When every aspect is a period parameter, or there are none, the code title is used.
            if (filteredList.size() == 0) {
                title = TITLE_PREFIX + roleCode + MAPPING_CODE_SEPARATOR + xCode + MAPPING_CODE_SEPARATOR + yCode;
            } else {
                // Loops over the unfiltered list but keeps only labelled concept and dimension
                // aspects; labels "Assets" and "Current" give "Assets, Current", and no such
                // labels give an empty title.
                for (AspectData aspectData : aspectDataList) {
                    if (aspectData.getType() == AspectType.CONCEPT || aspectData.getType() == AspectType.DIMENSION) {
                        if (aspectData.getLabel() == null) {
                            continue;
                        }
                        labels.add(aspectData.getLabel());
                    }
                }
                title = String.join(", ", labels);
            }
        } else {
            title = child.getLabel();
        }
        return title;
    }

    public static String getTempDirPath() throws IOException {
        // A random UUID prefix keeps the name unique inside the default temporary directory; a
        // failed creation already throws IOException from this call.
        Path extractPath = Files.createTempDirectory(UUID.randomUUID().toString());
        //на случай, если каталог не создался
        if (!extractPath.toFile().exists()) {
            throw new IOException();
        }
        return extractPath.toString();
    }

    public static String getMappingFilePath(String dirAbsolutePath, ExportTemplateStruct exportTemplateStruct) {
        return getTempFilePath(dirAbsolutePath, getFileName(exportTemplateStruct, MAPPING_PREFIX, MAPPING_EXTENSION));
    }

    public static String getDeltaFilePath(String dirAbsolutePath, ExportTemplateStruct exportTemplateStruct) {
        return getTempFilePath(dirAbsolutePath, getFileName(exportTemplateStruct, DELTA_PREFIX, DELTA_EXTENSION));
    }

    public static String getTemplateFilePath(String dirAbsolutePath, ExportTemplateStruct exportTemplateStruct) {
        return getTempFilePath(dirAbsolutePath, getFileName(exportTemplateStruct, TEMPLATE_PREFIX, TEMPLATE_EXTENSION));
    }

    /**
     * Package-private, unlike the other path helpers; the extension comes from
     * ZipUtils.getPackageExtension according to isInternalPackage.
     */
    static String getPackageFilePath(String dirAbsolutePath, ExportTemplateStruct exportTemplateStruct, boolean isInternalPackage) {
        String packageExtension = ZipUtils.getPackageExtension(isInternalPackage);
        return getTempFilePath(dirAbsolutePath, getFileName(exportTemplateStruct, PACKAGE_PREFIX, packageExtension));
    }

    private static String getTempFilePath(String tempDirAbsolutePath, String fileName) {

        // FilenameUtils.concat normalizes the result, returns the file name itself if it is
        // absolute, and returns null if normalizing fails.
        return FilenameUtils.concat(tempDirAbsolutePath, fileName);
    }

    private static String getFileName(ExportTemplateStruct exportTemplateStruct, String prefix, String extension) {

        return prefix + getBaseName(exportTemplateStruct) + extension;
    }

    /**
     * Генерация имени создаваемых файлов на основе exportTemplateStruct
     *
     * @param exportTemplateStruct структура с данными для экспорта
     * @return имя файла
     */
    private static String getBaseName(ExportTemplateStruct exportTemplateStruct) {
        // Strips folders and the extension: "forms/ep_main.xsd" gives "ep_main".
        String entryPoint = FilenameUtils.getBaseName(exportTemplateStruct.getEntryPoint());

        // The date is today's date in the default time zone, so paths computed on different days
        // for the same struct differ; a name needed twice should be computed once and reused.
        return entryPoint + "_" + LocalDate.now().toString() + "_" + exportTemplateStruct.getVersion();
    }

    public static String getPrintedFileNameFromPackageFileName(String packageFileName, String ext) {
        String prefix = "IssDoc"; // префикс файла с документом, попадающий в печатную форму
        // Null, empty and names not starting with "IssDoc" give an empty string, not null.
        if (StringUtils.isEmpty(packageFileName) || !packageFileName.startsWith(prefix)) {
            return "";
        }
        // replaceFirst takes a regex, but the prefix has no special characters and the name starts
        // with it, so only the leading "IssDoc" is replaced.
        String fileName = packageFileName.replaceFirst(prefix, "PrintDoc");
        // The name now starts with "PrintDoc", so any dot is past index 0 and this just tests for
        // a dot. Only the last extension is swapped: "IssDoc_7.xml" with "pdf" gives
        // "PrintDoc_7.pdf", and "IssDoc_7.tar.gz" gives "PrintDoc_7.tar.pdf".
        if (fileName.indexOf(".") > 0) {
            return fileName.substring(0, fileName.lastIndexOf(".")) + "." + ext;
        } else {
            return fileName + "." + ext;
        }
    }

}
