/*
 * Records status messages against an import process and clears them. Each add method pairs a short
 * and a full message with one ImportProcess and returns the stored ImportProcessInfo;
 * saveWithProcess takes the status explicitly, while each add method fixes one status.
 */
package ru.ixravik.xbrl.core.service.import_export;

import ru.ixravik.xbrl.core.model.interaction.AuditUnitStatus;
import ru.ixravik.xbrl.core.model.interaction.ImportProcess;
import ru.ixravik.xbrl.core.model.interaction.ImportProcessInfo;

public interface ImportProcessInfoService {

    ImportProcessInfo saveWithProcess(AuditUnitStatus auditStatus, String messageShort, String messageFull, ImportProcess process);

    ImportProcessInfo addMappingProcessSuccess(String messageShort, String messageFull, ImportProcess importProcess);

    ImportProcessInfo addMappingProcessWarn(String messageShort, String messageFull, ImportProcess importProcess);

    ImportProcessInfo addMappingProcessException(String messageShort, String messageFull, ImportProcess importProcess);

    ImportProcessInfo addMappingProcessFinished(String messageShort, String messageFull, ImportProcess importProcess);

    ImportProcessInfo addMappingProcessInfo(String messageShort, String messageFull, ImportProcess importProcess);

    ImportProcessInfo addMappingProcessFail(String messageShort, String messageFull, ImportProcess importProcess);

    /**
     * Takes no process argument, so it is not scoped to a single import process.
     */
    void delete();
}
