/*
 * Declares operations on a conversion process identified by a Long id: create it from an uploaded
 * file, read its status entries, download its report, delete it.
 */
package ru.ixravik.xbrl.converter.service.import_export;

import java.io.IOException;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.xbrl.converter.model.interaction.ConverterResponseData;
import ru.ixravik.xbrl.converter.model.interaction.IntegrationServiceResponse;

public interface XbrlManagerService {
    /**
     * Returns the id that the other three methods take.
     */
    Long createProcess(MultipartFile multipartFile, String taxonomyVersion, String fileName);

    List<IntegrationServiceResponse> processInfo(Long processId);

    ConverterResponseData downloadReport(Long processId) throws IOException;

    void deleteProcess(Long processId) throws IOException;
}
