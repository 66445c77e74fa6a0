/*
 * Reads a dimensions file and, for each role the parser reports, finds the report role whose
 * system id is a prefix of that link role. It builds role cells from the role's dimension concepts
 * using the report's dimension defaults. It then appends the cells as JSON to the role's stored
 * cells and saves the role. The dimension defaults are read once from the first role's static
 * structure JSON and shared by every callback. Each callback catches and logs its own errors, so
 * one role's failure does not escape into the parser. Only a missing report at the start ends the
 * run, and that case is also just logged.
 */
package ru.ixravik.xbrl.core.service.internal.xbrl;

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

import ru.ixravik.xbrl.core.arelle.parse.DimConceptProcessor;
import ru.ixravik.xbrl.core.arelle.parse.DimParser;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.core.model.xbrl_content.RoleCell;
import ru.ixravik.xbrl.core.repository.RoleCellRepository;
import ru.ixravik.xbrl.core.repository.XbrlReportRoleRepository;
import ru.ixravik.xbrl.core.service.ConceptService;
import ru.ixravik.xbrl.core.service.TableLinkBaseDataService;
import ru.ixravik.xbrl.core.service.XbrlReportService;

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

    @Override
    public void parseDimFile(Long xbrlReportId, String fullFileName) {

        ObjectMapper objectMapper = new ObjectMapper();

        try {
            // If the report is not found, the outer catch logs it and nothing is parsed.
            XbrlReport xbrlReport = xbrlReportService.find(xbrlReportId);

            // Computed once and shared by all callbacks; it is null if the static structure JSON
            // failed to parse.
            Map<String,String> dimensionsDefault = getDimensionsDefault(xbrlReport);

            List<XbrlReportRole> roles = xbrlReport.getXbrlReportRoles();

            // The parser calls this callback with a pair whose left side is the link role, plus
            // that role's dimension concepts.
            DimParser.parseFile(fullFileName, (role, dimConcepts) -> {
                String linkrole = role.getLeft();
                // True when no concept has abstractNode explicitly false. A null flag counts as
                // not false, and an empty concept list gives true.
                boolean abstractRole = ! dimConcepts.stream().filter(dimConcept -> BooleanUtils.isFalse(dimConcept.getAbstractNode())).findFirst().isPresent();

                //поиск роли:
                try {
                    // The first role in list order whose system id is a prefix of the link role
                    // wins. For example, system id "r/x" matches link role "r/x/2".
                    Optional<XbrlReportRole> roleOptional = roles.stream().filter(reportRole -> linkrole.startsWith(reportRole.getSystemId())).findFirst();

                    // When no role matches, the callback does nothing and logs nothing.
                    if (roleOptional.isPresent()) {

                        // The role is fetched again by id rather than taken from the list, and its
                        // current JSON is the base that new cells are appended to.
                        XbrlReportRole xbrlReportRole = xbrlReportService.findReportRole(roleOptional.get().getId());

                        List<RoleCell> existingCells = new ArrayList<>();
                        // Null or blank JSON starts from an empty list.
                        if (StringUtils.isNotBlank(xbrlReportRole.getRoleCellsJson())) {
                            existingCells = objectMapper.readValue(xbrlReportRole.getRoleCellsJson(), new TypeReference<List<RoleCell>>(){});
                        }

                        DimConceptProcessor dimConceptProcessor = new DimConceptProcessor(dimensionsDefault, dimConcepts);

                        dimConceptProcessor.buildCellExclusionsData();

                        List<RoleCell> roleCellList = dimConceptProcessor.getRoleCells();

                        // Each new cell's composite id is stamped with the report id and the
                        // matched role's id.
                        roleCellList.forEach(roleCell -> {
                            roleCell.getRoleCellId().setXbrlReportId(xbrlReportId);
                            roleCell.getRoleCellId().setXbrlReportRoleId(xbrlReportRole.getId());
                        });

                        // Cells are appended, not merged, so parsing the same file again stores
                        // the same cells a second time.
                        existingCells.addAll(roleCellList);

                        String json = objectMapper.writeValueAsString(existingCells);

                        xbrlReportRole.setRoleCellsJson(json);

                        xbrlReportRoleRepository.save(xbrlReportRole);
                    }
                } catch (NotFoundException e) {
                    log.warn("Role not found: "+linkrole);
                } catch (JsonProcessingException e) {
                    log.error(ExceptionUtils.getStackTrace(e));
                } catch (IOException e) {
                    log.error(ExceptionUtils.getStackTrace(e));
                } catch (OutOfMemoryError e) {
                    MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
                    MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
                    long maxMemory = heapUsage.getMax() / MEGABYTE;
                    long usedMemory = heapUsage.getUsed() / MEGABYTE;
                    log.error(" : Memory Use :" + usedMemory + "M/" + maxMemory + "M");
                    log.error("role "+linkrole);
                    log.error(ExceptionUtils.getStackTrace(e));
                } catch (Throwable throwable) {
                    log.error("role "+linkrole);
                    log.error(ExceptionUtils.getStackTrace(throwable));
                }

            }, conceptService);
        } catch (NotFoundException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }

    }

    /**
     * Saves one cell through its repository; parseDimFile does not use it, because it stores cells
     * as JSON on the role.
     */
    public RoleCell saveRoleCell(RoleCell roleCell) {
        return this.roleCellRepository.save(roleCell);
    }

    /**
     * Only the first role's static structure is read. A report with no roles gives an empty map,
     * and a parse failure gives null.
     */
    public Map<String, String> getDimensionsDefault(XbrlReport xbrlReport) {

        if (xbrlReport.getXbrlReportRoles().isEmpty())
            return new HashMap<>();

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

        return null;
    }


    /**
     * Divisor that turns byte counts into megabytes (1048576 bytes).
     */
    private static final int MEGABYTE = (1024 * 1024);


}
