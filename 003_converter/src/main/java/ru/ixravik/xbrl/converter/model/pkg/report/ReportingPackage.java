/*
 * Builds the JAXB-mapped "ServiceInfo" descriptor of an XBRL reporting package. The constructor
 * reads an XbrlPackage and a package date, then fills in the service file name, the XBRL message
 * type, a yyyy-MM-dd report date and the list of files in the package. The report date may be
 * replaced by a period end taken from the package, and the file list gets entries only when the
 * package holds an XBRL report.
 */
package ru.ixravik.xbrl.converter.model.pkg.report;

import java.util.Date;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import ru.ixravik.xbrl.converter.model.pkg.ContextPeriod;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackageFile;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackageFiles;

/**
 * Lombok supplies the accessors and the no-argument constructor that JAXB needs to create
 * instances when unmarshalling, and FIELD access binds the private fields directly.
 */
@Data
@NoArgsConstructor
@XmlRootElement(name = "ServiceInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class ReportingPackage {

    /**
     * Keeps only the calendar day and drops the time of day.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd");

    public enum TypeMessage {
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

    public ReportingPackage(XbrlPackage xbrlPackage, Date packageDate) {
        // The name is generated from the date as passed in, before any replacement below, so it
        // can differ from the report date and from the XBRL file name.
        this.name = xbrlPackage.generateXbrlZipName("Service", "xml", packageDate);
        this.typeMessage = TypeMessage.XBRL;
        // The report date is taken from the context period end, or from the reference period end for SD packages
        ContextPeriod contextPeriod = xbrlPackage.getContextPeriod();
        if(contextPeriod != null) {
            packageDate = contextPeriod.getEndDate();
        }
        // This check runs after the context period, so for "SD" packages the reference period end
        // wins even when a context period exists.
        if("SD".equals(xbrlPackage.getNfoType())) {
            packageDate = xbrlPackage.getRefPeriodEndValue(xbrlPackage.getXbrlParameters()).getValue();
        }
        DateTime packageCreated = new DateTime(packageDate);
        this.reportDate = DATE_TIME_FORMATTER.print(packageCreated);

        XbrlPackageFiles xbrlPackageFiles = new XbrlPackageFiles();
        // The container is attached before it is filled, so the adds below land in the object this
        // package holds; without a report it stays with no entries.
        setXbrlPackageFiles(xbrlPackageFiles);
        if(xbrlPackage.getXbrlReport() != null) {
            String fileDescription = "XBRL файл пакета отчётности";
            // Unlike the service name, this file name uses the possibly replaced date.
            XbrlPackageFile xbrlPackageFile = new XbrlPackageFile(
                    xbrlPackage.generateXbrlZipName("XBRL", "xml", packageDate),
                    fileDescription
            );
            xbrlPackageFiles.getFiles().add(xbrlPackageFile);

            // Attachments keep their own names and descriptions and are listed after the XBRL
            // file.
            xbrlPackageFiles.getFiles().addAll(
                    xbrlPackage.getAttachments().stream()
                            .map(attachment -> new XbrlPackageFile(attachment.getName(), attachment.getDescription()))
                            .collect(Collectors.toList())
            );
        }
    }
}
