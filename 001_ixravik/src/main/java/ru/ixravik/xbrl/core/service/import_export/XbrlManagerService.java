/*
 * Declares creating an import process from an uploaded file, a taxonomy version and a file name,
 * reading its progress entries, downloading its report and deleting it, each addressed by a Long
 * id.
 */
package ru.ixravik.xbrl.core.service.import_export;

import java.io.IOException;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.xbrl.core.model.interaction.ConverterResponseData;
import ru.ixravik.xbrl.core.model.interaction.IntegrationServiceResponse;

public interface XbrlManagerService {

    Long createProcess(MultipartFile multipartFile, String taxonomyVersion, String filename);

    List<IntegrationServiceResponse> processInfo(Long id);

    ConverterResponseData downloadReport(Long id) throws IOException;

    void deleteProcess(Long id) throws IOException;
}
