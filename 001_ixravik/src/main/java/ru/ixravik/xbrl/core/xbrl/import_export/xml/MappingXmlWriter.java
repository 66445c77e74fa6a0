/*
 * Exports the table-axis mapping of selected report roles as JSON text wrapped in one XML element,
 * and writes the whole document during construction. For each selected role, the role's stored
 * structure JSON is read into a table link base. TemplateService then turns its X, Y and Z axes
 * into ordered maps from code to aspect lists, and each Y and X pair becomes a fact code with its
 * combined aspects. One TemplateMapping gathers fact codes, per-role axis maps and Z dimensions
 * across all roles. It is serialized to JSON once and written inside a mapping element through a
 * proxied stream writer.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xml;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.controller.import_export.ExportTemplateStruct;
import ru.ixravik.xbrl.core.model.TemplateMapping;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.core.service.printtemplate.TemplateService;
import ru.ixravik.xbrl.core.utils.StaxPrettyPrintHandler;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;

public class MappingXmlWriter {

    private final static Logger log = LoggerFactory.getLogger(MappingXmlWriter.class);

    private final XbrlReport xbrlReport;
    private final ExportTemplateStruct exportTemplateStruct;
    private final OutputStream outputStream;
    private final TemplateService templateService;

    private final XMLStreamWriter xmlOut;
    private ObjectMapper objectMapper = new ObjectMapper();

    public MappingXmlWriter(XbrlReport xbrlReport, ExportTemplateStruct exportTemplateStruct,
                            OutputStream outputStream, TemplateService templateService)
            throws XMLStreamException, UnsupportedEncodingException {
        this.xbrlReport = xbrlReport;
        this.exportTemplateStruct = exportTemplateStruct;
        this.outputStream = outputStream;
        this.templateService = templateService;

        XMLStreamWriter xmlStreamWriter = XMLOutputFactory.newFactory()
                .createXMLStreamWriter(new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)));

        StaxPrettyPrintHandler handler = new StaxPrettyPrintHandler(xmlStreamWriter);
        // Every XMLStreamWriter call made on xmlOut goes to the handler's invoke method, and the
        // handler was given the real writer.
        xmlOut = (XMLStreamWriter) Proxy.newProxyInstance(
                XMLStreamWriter.class.getClassLoader(),
                new Class[]{XMLStreamWriter.class},
                handler);

        // The export runs entirely in the constructor. An error in prepare is only logged, so
        // writeData still runs after it.
        prepare();
        writeData();
    }

    private void prepare() {
        try {
            xmlOut.writeStartDocument("UTF-8", "1.0");
            xmlOut.writeCharacters(System.getProperty("line.separator"));
        } catch (XMLStreamException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }

    private void writeData() {
        try {

            var templateMapping = new TemplateMapping();

            // A role is kept when its id is in getReportRoleIds. The result follows the report's
            // role order, and ids that match no role are ignored, so an empty selection gives a
            // mapping with no roles.
            var selectedRoles = this.xbrlReport.getXbrlReportRoles().stream()
                    .filter(xbrlReportRole -> this.exportTemplateStruct.getReportRoleIds().contains(xbrlReportRole.getId()))
                    .collect(Collectors.toList());

            for (var selectedRole : selectedRoles) {

                // Malformed structure JSON makes Jackson throw an IOException subtype, which ends
                // the export as IllegalStateException.
                TableLinkBaseStructure tableLinkBaseStructure = objectMapper.readValue(
                        new StringReader(selectedRole.getStaticStructureJson()), TableLinkBaseStructure.class);

                Map<String, List<AspectData>> xCodes = new LinkedHashMap<>();

                // The first X-axis hierarchy entry is removed before codes are filled, so it adds
                // no X codes. On an empty list this throws IndexOutOfBoundsException, which the
                // catch below does not handle.
                tableLinkBaseStructure.getXAxis().getAxisMemberHierarchyList().remove(0);

                this.templateService.fillAxisCodes(
                        xCodes, tableLinkBaseStructure.getXAxis(), "", new ArrayList<>());

                Map<String, List<AspectData>> yCodes = new LinkedHashMap<>();

                this.templateService.fillAxisCodes(
                        yCodes, tableLinkBaseStructure.getYAxis(), "", new ArrayList<>());

                Map<String, List<AspectData>> notWashedZCodes = new LinkedHashMap<>();

                this.templateService.fillAxisCodes(
                        notWashedZCodes, tableLinkBaseStructure.getZAxis(), "", new ArrayList<>());

                Map<String, List<AspectData>> zCodes = this.templateService.processZCodes(notWashedZCodes);

                final String roleCode = selectedRole.getRoleId();

                yCodes.keySet().forEach(yCode -> {
                    xCodes.keySet().forEach(xCode -> {

                        // Y codes form the outer loop and X codes the inner one. Role R1 with X
                        // codes 010 and 020 and Y code A gives R1:010:A and R1:020:A. Each gets X
                        // aspects, then Y aspects, then Z aspects.
                        final String factCode = roleCode + ":" + xCode + ":" + yCode;

                        List<AspectData> aspectData = new ArrayList<>();
                        aspectData.addAll(xCodes.get(xCode));
                        aspectData.addAll(yCodes.get(yCode));
                        // Z aspects come from key 1 if present, otherwise from 1N, otherwise none.
                        // When both keys exist, only the list under 1 is added.
                        aspectData.addAll(zCodes.containsKey("1") ?
                                zCodes.get("1") : zCodes.getOrDefault("1N", Collections.emptyList()));

                        templateMapping.getCodesAspectData().put(factCode, aspectData);
                    });
                });

                Map<String, Map<String, List<AspectData>>> aspects = new LinkedHashMap<>();

                Map<String, List<AspectData>> aspectData = new LinkedHashMap<>();

                for (String xCode : xCodes.keySet()) {
                    aspectData.put(xCode, xCodes.get(xCode));
                }

                aspects.put("X", aspectData);

                aspectData = new LinkedHashMap<>();

                for (String yCode : yCodes.keySet()) {
                    aspectData.put(yCode, yCodes.get(yCode));
                }

                aspects.put("Y", aspectData);

                aspectData = new LinkedHashMap<>();

                for (String zCode : zCodes.keySet()) {
                    List<AspectData> zDims = zCodes.get(zCode);
                    zDims.forEach(dim -> {
                        String dimCode = "Z:" + dim.getAspect();
                        // templateMapping spans all roles, so for each Z aspect the first
                        // dimension seen in any role is kept and later ones are ignored.
                        if (!templateMapping.getZDimensions().containsKey(dimCode)) {
                            templateMapping.getZDimensions().put(dimCode, dim);
                        }
                    });
                    aspectData.put(zCode, zDims);
                }

                aspects.put("Z", aspectData);

                templateMapping.getRolesAspectData().put(roleCode, aspects);
            }

            // This separate mapper uses NON_NULL inclusion, so null fields are left out of the
            // JSON.
            ObjectMapper mapper = new ObjectMapper();

            String json = mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
                    .writerWithDefaultPrettyPrinter().writeValueAsString(templateMapping);

            xmlOut.writeStartElement("mapping");
            // The JSON goes out as element text, so the writer escapes characters special in XML.
            // A reader must take the text of the mapping element and parse it as JSON.
            xmlOut.writeCharacters(json);
            xmlOut.writeCharacters(System.getProperty("line.separator"));
            xmlOut.writeEndElement();

            xmlOut.writeEndDocument();

            OutputStreamWriter osw = new OutputStreamWriter(outputStream);
            osw.write("");
            osw.flush();
            xmlOut.flush();
            xmlOut.close();

        } catch (XMLStreamException | IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            // Write and JSON failures are logged and then rethrown as IllegalStateException with
            // the cause attached.
            throw new IllegalStateException("Failed to write mapping", e);
        }
    }
}
