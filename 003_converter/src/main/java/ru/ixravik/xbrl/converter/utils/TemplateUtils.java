/*
 * Naming rules for export templates: cell title codes and the paths of template, mapping, delta
 * and package files. getTitleCode picks a row or column title from axis codes and aspect labels.
 * The path methods share getFileName, which joins a prefix, the entry point's base name, the
 * current date, the version and an extension, and then place the result in a given directory.
 */
package ru.ixravik.xbrl.converter.utils;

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

import ru.ixravik.xbrl.converter.controller.import_export.ExportTemplateStruct;
import ru.ixravik.xbrl.converter.model.tableLinkBase.AxisMemberHierarchy;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.AspectType;

public class TemplateUtils {
	
	/**
	 * Title codes built by getTitleCode take the form C_ + role + ":" + x code + ":" + y code.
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
	public static final String AXIS_CODE_SEPARATOR = "-";
	
	public static final String GLOBAL_PARAMETERS = "Глобальные параметры";
	
	/**
	 * Prefixes and extensions that getFileName combines into export file names.
	 */
	public static final String TEMPLATE_PREFIX = "Template_";
	public static final String MAPPING_PREFIX = "Mapping_";
	public static final String DELTA_PREFIX = "Delta_";
	public static final String PACKAGE_PREFIX = "Package_";
	
	public static final String TEMPLATE_EXTENSION = ".xlsx";
	public static final String MAPPING_EXTENSION = ".xml";
	public static final String DELTA_EXTENSION = ".xml";
	public static final String INTERNAL_PACKAGE_EXTENSION = ".prt";
	public static final String EXTERNAL_PACKAGE_EXTENSION = ".zip";
	
	
	public final static String PW = "PASSWORD_PLACEHOLDER";
	
	/**
	 * Стандартное число файлов для шаблонов набора отчетности - 1 шаблон, маппинг, дельта.
	 * 
	 */
	public final static int STANDARD_TEMPLATE_FILES_SET_SIZE = 3;
	
	/**
	 * Chooses a title in order: a code title when the axis being titled is open (its code contains
	 * N); else the child's label if not blank; else a code title when every aspect is a period
	 * parameter or there are none; else the labels of concept and dimension aspects joined with ",
	 * ", which is empty if none has a label.
	 */
	public static String getTitleCode(boolean isForColumns, String roleCode, String xCode,
			String yCode, AxisMemberHierarchy child) {
		String title;
		// Example: isForColumns true, role R1, x N2, y 5 gives C_R1:N2:5; an N anywhere in the
		// code counts.
		if(	(isForColumns && xCode.contains(OPEN_AXIS_SYMBOL)) || 
				(!isForColumns && yCode.contains(OPEN_AXIS_SYMBOL) )) {
			title = TITLE_PREFIX+roleCode+MAPPING_CODE_SEPARATOR+xCode+MAPPING_CODE_SEPARATOR+yCode;
		}
		else {
			if(StringUtils.isBlank(child.getLabel())) {
				List<String> labels = new ArrayList<>();
				List<AspectData> aspectDataList = child.getAspectDataList();
				// Counts aspects other than PARAMS_PERIOD; zero also covers an empty list.
				if(aspectDataList.stream().filter(aspectData -> aspectData.getType() != AspectType.PARAMS_PERIOD).collect(Collectors.toList()).size() == 0) {
					title = TITLE_PREFIX+roleCode+MAPPING_CODE_SEPARATOR+xCode+MAPPING_CODE_SEPARATOR+yCode;
				}
				else {
					for (AspectData aspectData : aspectDataList) {
						if((aspectData.getType()==AspectType.CONCEPT || aspectData.getType()==AspectType.DIMENSION) && aspectData.getLabel()!=null) {
							labels.add(aspectData.getLabel());
						}
					}
					title = String.join(", ", labels);
				}
			}
			else {
				title = child.getLabel();
			}
		}
		return title;
	}

	public static String getTempDirPath() throws IOException {
		// The UUID prefix gives each call its own directory under the system temp folder; a
		// missing result is reported as an IOException without a message.
		Path extractPath = Files.createTempDirectory(UUID.randomUUID().toString());
        if(!extractPath.toFile().exists() ) {
        	throw new IOException();
        }
        return extractPath.toString();
	}

	public static String getMappingFilePath(String dirAbsolutePath, ExportTemplateStruct exportTemplateStruct) {
		String fileName = getFileName(exportTemplateStruct, MAPPING_PREFIX, MAPPING_EXTENSION);
		return getTempFilePath(dirAbsolutePath, fileName);
	}

	public static String getDeltaFilePath(String dirAbsolutePath, ExportTemplateStruct exportTemplateStruct) {
		String fileName = getFileName(exportTemplateStruct, DELTA_PREFIX, DELTA_EXTENSION);
		return getTempFilePath(dirAbsolutePath, fileName);
	}

	public static String getTemplateFilePath(String dirAbsolutePath, ExportTemplateStruct exportTemplateStruct) {
		String fileName = getFileName(exportTemplateStruct, TEMPLATE_PREFIX, TEMPLATE_EXTENSION);
		return getTempFilePath(dirAbsolutePath, fileName);
	}

	/**
	 * The extension comes from ZipUtils, chosen by isInternalPackage.
	 */
	static String getPackageFilePath(String dirAbsolutePath, ExportTemplateStruct exportTemplateStruct, boolean isInternalPackage) {
		String packageExtension = ZipUtils.getPackageExtension(isInternalPackage);
		String fileName = getFileName(exportTemplateStruct, TemplateUtils.PACKAGE_PREFIX, packageExtension);
		return getTempFilePath(dirAbsolutePath, fileName);
	}
	
	private static String getTempFilePath(String tempDirAbsolutePath, String fileName) {
		// concat normalizes the result; an absolute fileName would replace the directory.
		String fullPath = FilenameUtils.concat(tempDirAbsolutePath, fileName);
		return fullPath;
	}
	
	private static String getFileName(ExportTemplateStruct exportTemplateStruct, String prefix, String extension) {
		return prefix + TemplateUtils.getBaseName(exportTemplateStruct) + extension;
	}

	
	/**
	 * Example: entry point ep/fin.xsd, version 2.1 and prefix Mapping_ give
	 * Mapping_fin_<yyyy-MM-dd>_2.1.xml; the date is read on each call, so names built on different
	 * days differ.
	 */
	private static String getBaseName(ExportTemplateStruct exportTemplateStruct) {
		String entryPoint = FilenameUtils.getBaseName(exportTemplateStruct.getEntryPoint());
		return entryPoint+"_"+LocalDate.now().toString()+"_"+exportTemplateStruct.getVersion();
	}


}
