/*
 * Persists one ImportProcessInfo row per status message, stamped with the current time, the given
 * status and both messages, and linked to its ImportProcess. Each add method picks a fixed
 * AuditUnitStatus and delegates to saveWithProcess, which assigns the id itself before saving. Ids
 * come from nextId, which combines the highest stored id with the last id this instance issued,
 * under the instance lock. All writes run on cacheTransactionManager.
 */
package ru.ixravik.xbrl.core.service.import_export;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.core.model.interaction.AuditUnitStatus;
import ru.ixravik.xbrl.core.model.interaction.ImportProcess;
import ru.ixravik.xbrl.core.model.interaction.ImportProcessInfo;
import ru.ixravik.xbrl.core.repository.ImportProcessInfoRepository;

@Service
public class ImportProcessInfoServiceImpl implements ImportProcessInfoService {

    private final ImportProcessInfoRepository processInfoRepository;

    /**
     * Last id handed out by this instance. Starting at -1 makes the first candidate 0, so the
     * first id is decided by what is stored. It is never reset, not even by delete.
     */
    private long lastIssuedId = -1L;

    @Override
    @Transactional("cacheTransactionManager")
    public ImportProcessInfo saveWithProcess(AuditUnitStatus auditStatus, String messageShort, String messageFull, ImportProcess process) {
        ImportProcessInfo processInfo = new ImportProcessInfo();
        processInfo.setEventDateTime(LocalDateTime.now());
        processInfo.setStatus(auditStatus);
        processInfo.setMessage(messageFull);
        processInfo.setShortMessage(messageShort);
        processInfo.setProcess(process);
        // The id is assigned here, not by the repository, and it is computed from rows already
        // stored and ids already issued, so it must be set before save.
        processInfo.setId(nextId());
        return processInfoRepository.save(processInfo);
    }

    /**
     * Returns one more than the largest stored id, or 0 when nothing is stored, and reads every
     * row to find that maximum. Example: stored ids 3 and 7 give 8.
     */
    public Long lastId() {
        List<ImportProcessInfo> importProcessInfos = processInfoRepository.findAll();
        if (CollectionUtils.isEmpty(importProcessInfos)) {
            return 0L;
        }
        Long id = importProcessInfos.stream().map(ImportProcessInfo::getId).mapToLong(value -> value).max().orElse(0L);
        id = id + 1;
        return id;
    }

    private synchronized Long nextId() {
        // Takes the larger of the next free id in storage and the one after the last issued.
        // Example: stored max 7 and lastIssuedId -1 give 8. A second call before that row is
        // visible still sees 8 from storage but 9 from the field, so it gets 9. After delete,
        // storage yields 0, yet the field keeps ids rising.
        lastIssuedId = Math.max(lastId(), lastIssuedId + 1);
        return lastIssuedId;
    }

    @Override
    @Transactional("cacheTransactionManager")
    public ImportProcessInfo addMappingProcessSuccess(String messageShort, String messageFull, ImportProcess importProcess) {
        // Each add method is a one-line call like this one, differing only in status, and the save
        // runs inside this method's transaction.
        return saveWithProcess(AuditUnitStatus.SUCCESS, messageShort, messageFull, importProcess);
    }

    @Override
    @Transactional("cacheTransactionManager")
    public ImportProcessInfo addMappingProcessWarn(String messageShort, String messageFull, ImportProcess importProcess) {
        return saveWithProcess(AuditUnitStatus.WARNING, messageShort, messageFull, importProcess);
    }

    @Override
    @Transactional("cacheTransactionManager")
    public ImportProcessInfo addMappingProcessException(String messageShort, String messageFull, ImportProcess importProcess) {
        return saveWithProcess(AuditUnitStatus.EXCEPTION, messageShort, messageFull, importProcess);
    }

    @Override
    @Transactional("cacheTransactionManager")
    public ImportProcessInfo addMappingProcessFinished(String messageShort, String messageFull, ImportProcess importProcess) {
        return saveWithProcess(AuditUnitStatus.FINISHED, messageShort, messageFull, importProcess);
    }

    @Override
    @Transactional("cacheTransactionManager")
    public ImportProcessInfo addMappingProcessInfo(String messageShort, String messageFull, ImportProcess importProcess) {
        return saveWithProcess(AuditUnitStatus.INFO, messageShort, messageFull, importProcess);
    }

    @Override
    @Transactional("cacheTransactionManager")
    public ImportProcessInfo addMappingProcessFail(String messageShort, String messageFull, ImportProcess importProcess) {
        return saveWithProcess(AuditUnitStatus.FAIL, messageShort, messageFull, importProcess);
    }

    @Override
    @Transactional(transactionManager = "cacheTransactionManager")
    public void delete() {
        // Removes the rows of every process, not only those of one import.
        processInfoRepository.deleteAll();
    }

    public ImportProcessInfoServiceImpl(final ImportProcessInfoRepository processInfoRepository) {
        this.processInfoRepository = processInfoRepository;
    }
}
