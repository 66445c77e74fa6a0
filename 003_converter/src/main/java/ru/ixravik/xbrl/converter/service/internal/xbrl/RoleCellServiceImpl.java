/*
 * Builds dimensional cell data for each role of a report from a dimension file and stores it as
 * JSON on the report roles. parseDimFile loads the report and reads dimension defaults from the
 * first role's static structure. It then lets DimParser call back once per parsed role with that
 * role's concepts. Each callback matches a report role by system-id prefix, builds cells with
 * DimConceptProcessor, stamps them with report and role ids, appends them to the cells already
 * stored in the role's JSON and saves the role. A failure inside one callback is logged and only
 * that role is skipped, while a missing report is logged and ends the call.
 */
package ru.ixravik.xbrl.converter.service.internal.xbrl;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.converter.arelle.parse.DimConceptProcessor;
import ru.ixravik.xbrl.converter.arelle.parse.DimParser;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.XbrlReportRole;
import ru.ixravik.xbrl.converter.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.converter.model.xbrl_content.RoleCell;
import ru.ixravik.xbrl.converter.repository.RoleCellRepository;
import ru.ixravik.xbrl.converter.repository.XbrlReportRoleRepository;
import ru.ixravik.xbrl.converter.service.ConceptService;
import ru.ixravik.xbrl.converter.service.TableLinkBaseDataService;
import ru.ixravik.xbrl.converter.service.XbrlReportService;

@Service
public class RoleCellServiceImpl implements RoleCellService {

    private static final Logger log = LoggerFactory.getLogger(RoleCellServiceImpl.class);

    @Autowired
    private RoleCellRepository roleCellRepository;

    @Autowired
    private XbrlReportService xbrlReportService;
    @Autowired
    private XbrlReportRoleRepository xbrlReportRoleRepository;

    @Autowired
    private TableLinkBaseDataService tableLinkBaseDataService;

    @Autowired
    private ConceptService conceptService;

    /**
     * Bytes per megabyte, used only to print heap figures in the OutOfMemoryError handler.
     */
    private static final int MEGABYTE = (1024 * 1024);

    @Override
    public void parseDimFile(Long xbrlReportId, String fullFileName) {
        // One mapper serves every callback invocation, both for reading a role's stored cells and
        // for writing them back.
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            XbrlReport xbrlReport = xbrlReportService.find(xbrlReportId);
            // This can be null when the first role's structure JSON fails to parse, and it is
            // handed to every DimConceptProcessor as it is.
            Map<String, String> dimensionsDefault = this.getDimensionsDefault(xbrlReport);
            List<XbrlReportRole> roles = xbrlReport.getXbrlReportRoles();
            DimParser.parseFile(fullFileName, (role, dimConcepts) -> {
                String linkrole = role.getLeft();
                boolean hasOnlyAbstracts =
                        !dimConcepts.stream().filter(dimConcept -> BooleanUtils.isFalse(dimConcept.getAbstractNode())).findFirst().isPresent();
                try {
                    // The first role whose systemId is a prefix of the link role wins, so list
                    // order decides overlaps: ids "r1" and "r10" both prefix "r10a", and whichever
                    // comes first is used. Link roles with no match are skipped without a log
                    // line.
                    Optional<XbrlReportRole> roleOptional = roles.stream().filter(candidateRole -> linkrole.startsWith(candidateRole.getSystemId())).findFirst();
                    if (roleOptional.isPresent()) {
                        // The role is reloaded by id through the report service, and a
                        // NotFoundException from that lookup is caught below as a warning.
                        XbrlReportRole xbrlReportRole = xbrlReportService.findReportRole(roleOptional.get().getId());
                        List<RoleCell> existingCells = new ArrayList<>();
                        if (StringUtils.isNotBlank(xbrlReportRole.getRoleCellsJson())) {
                            // Earlier cells are kept and the new ones appended, so nothing here
                            // removes cells from a previous run and parsing the same file twice
                            // stores the cells twice.
                            existingCells = objectMapper.readValue(xbrlReportRole.getRoleCellsJson(), new TypeReference<List<RoleCell>>() {
                            } );
                        }
                        DimConceptProcessor dimConceptProcessor = new DimConceptProcessor(dimensionsDefault, dimConcepts);
                        dimConceptProcessor.buildCellExclusionsData();
                        List<RoleCell> roleCellList = dimConceptProcessor.getRoleCells();
                        roleCellList.forEach(roleCell -> {
                            // Both ids are set on every new cell so its composite id points at
                            // this report and this role.
                            roleCell.getRoleCellId().setXbrlReportId(xbrlReportId);
                            roleCell.getRoleCellId().setXbrlReportRoleId(xbrlReportRole.getId());
                        });
                        existingCells.addAll(roleCellList);
                        String json = objectMapper.writeValueAsString(existingCells);
                        xbrlReportRole.setRoleCellsJson(json);
                        // Each matched role is saved inside its own callback invocation, before
                        // the parser moves on to the next role.
                        xbrlReportRoleRepository.save(xbrlReportRole);
                    }
                } catch (NotFoundException e) {
                    log.warn("Role not found: " + linkrole);
                } catch (JsonProcessingException e) {
                    log.error(ExceptionUtils.getStackTrace(e));
                } catch (IOException e) {
                    log.error(ExceptionUtils.getStackTrace(e));
                } catch (OutOfMemoryError e) {
                    // Heap figures are converted to whole megabytes by integer division, for
                    // example 3,221,225,472 used bytes / 1,048,576 gives 3072M. An undefined
                    // maximum of -1 prints as 0M.
                    MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
                    MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
                    long maxMemory = heapUsage.getMax() / MEGABYTE;
                    long usedMemory = heapUsage.getUsed() / MEGABYTE;
                    log.error(" : Memory Use :" + usedMemory + "M/" + maxMemory + "M");
                    log.error("role "+linkrole);
                    log.error(ExceptionUtils.getStackTrace(e));
                } catch (Throwable e) {
                    // any other failure for this role is logged and the role is skipped
                    log.error("role " + linkrole);
                    log.error(ExceptionUtils.getStackTrace(e));
                }
            }, conceptService);
        } catch (NotFoundException e) {
            // Without the report nothing is parsed, and the method still returns normally.
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Writes a single cell through the repository rather than into a role's JSON column.
     */
    public RoleCell saveRoleCell(RoleCell roleCell) {
        return roleCellRepository.save(roleCell);
    }

    public Map<String, String> getDimensionsDefault(XbrlReport xbrlReport) {
        // A report with no roles yields an empty map rather than null.
        if(xbrlReport.getXbrlReportRoles().isEmpty()) {
            return new HashMap<>();
        }
        // Only the first role's static structure supplies the defaults used for all roles of the
        // report.
        XbrlReportRole role = xbrlReport.getXbrlReportRoles().get(0);
        try {
            ObjectMapper mapper = new ObjectMapper();
            TableLinkBaseStructure structure = mapper.readValue(role.getStaticStructureJson(), TableLinkBaseStructure.class);
            Map<String, String> dimensionsDefault = structure.getDimensionsDefault();
            return dimensionsDefault;
        } catch (JsonParseException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        } catch (JsonMappingException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
        // This is reached only after a logged parse or mapping error, so callers receive null.
        return null;
    }
}
