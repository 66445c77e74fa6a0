/*
 * Builds the JAXB ServiceInfo descriptor for a reporting package; the main constructor fills in
 * the service file name, a yyyy-MM-dd report date and the file list, so the object is ready to
 * marshal. The report date comes from the context period's end when a period exists, and otherwise
 * from the supplied date. File entries are added only when the package has an XBRL report: the
 * main XBRL file comes first, then one entry per attachment. The no-argument constructor leaves
 * every field null, as JAXB needs when unmarshalling.
 */
package ru.ixravik.xbrl.core.model.pkg.report;

import java.util.Date;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import lombok.Data;
import ru.ixravik.xbrl.core.model.pkg.ContextPeriod;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackageFile;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackageFiles;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "ServiceInfo")
public class ReportingPackage {

    /**
     * Joda formatters are immutable and thread-safe, so one static instance serves every object.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd");

    public static enum TypeMessage {
        XBRL
    }

    @XmlElement(name = "Name")
    private String name;
    @XmlElement(name = "Type_Message")
    private TypeMessage typeMessage;
    @XmlElement(name = "Files")
    private XbrlPackageFiles xbrlPackageFiles;
    @XmlElement(name = "ReportDate")
    private String reportDate;

    public ReportingPackage(final XbrlPackage xbrlPackage, final Date packageDate) {
        this.name = xbrlPackage.generateXbrlZipName("Service", "xml");
        this.typeMessage = TypeMessage.XBRL;
        ContextPeriod contextPeriod = xbrlPackage.getContextPeriod();
        // the end of the context period, when present, takes precedence over the given date
        var packageCreated = contextPeriod == null ? new DateTime(packageDate) : new DateTime(contextPeriod.getEndDate());
        this.reportDate = DATE_TIME_FORMATTER.print(packageCreated);
        var xbrlPackageFiles = new XbrlPackageFiles();
        // The file list is attached before the report check, so a package without an XBRL report
        // still has a non-null, empty file list.
        setXbrlPackageFiles(xbrlPackageFiles);
        if (xbrlPackage.getXbrlReport() != null) {
            var fileDescription = "XBRL файл пакета отчётности";
            var xbrlPackageFile = new XbrlPackageFile(xbrlPackage.generateXbrlZipName("XBRL", "xml"), fileDescription);
            xbrlPackageFiles.getFiles().add(xbrlPackageFile);
            // Attachments follow the XBRL entry in stream order, each contributing its own name
            // and description.
            xbrlPackageFiles.getFiles().addAll(
                    xbrlPackage.getAttachments()
                            .stream()
                            .map(attachment -> new XbrlPackageFile(attachment.getName(), attachment.getDescription()))
                            .collect(Collectors.toList()));
        }
    }

    public ReportingPackage() {
    }
}
