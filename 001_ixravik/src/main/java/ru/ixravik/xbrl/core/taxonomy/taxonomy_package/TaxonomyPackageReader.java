package ru.ixravik.xbrl.core.taxonomy.taxonomy_package;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.exception.TaxonomyEntryPointsNotFoundException;
import ru.ixravik.xbrl.core.exception.TaxonomyPackageXmlNotFoundException;
import ru.ixravik.xbrl.core.exception.WrongTaxonomyPackageException;
import ru.ixravik.xbrl.core.exception.ZipExtractFileException;
import ru.ixravik.xbrl.core.model_main.Taxonomy;
import ru.ixravik.xbrl.core.model_main.TaxonomyEntryPoint;
import ru.ixravik.xbrl.core.taxonomy.taxonomy_package.data.EntryPoints;
import ru.ixravik.xbrl.core.taxonomy.taxonomy_package.data.TaxonomyDescription;
import ru.ixravik.xbrl.core.taxonomy.taxonomy_package.data.taxonomy_package.TaxonomyPackage;
import ru.ixravik.xbrl.core.utils.ZipUtils;

/**
 * Stateless static helper that fills a Taxonomy from XML entries inside the archive at its file
 * path.
 */
public class TaxonomyPackageReader {

    private static final Logger log = LoggerFactory.getLogger(TaxonomyPackageReader.class);

    /**
     * These are the entry names looked up inside the archive, so they must match the archive
     * contents exactly.
     */
    public static final String TAXONOMY_PACKAGE_XML = "taxonomyPackage.xml";
    public static final String DESCRIPTION_XML = "description.xml";
    public static final String TAXONOMY_ENTRY_POINTS_XML = "entry_point.xml";

    /**
     * Чтение метаданных таксономии: данные из файлов taxonomyPackage.xml, description.xml, entry_point.xml
     *
     * @param taxonomy - таксономия для заполнения
     * @throws TaxonomyPackageXmlNotFoundException
     * @throws TaxonomyEntryPointsNotFoundException
     */
    public static void fillTaxonomyData(Taxonomy taxonomy)
            throws TaxonomyPackageXmlNotFoundException, TaxonomyEntryPointsNotFoundException,
            ZipExtractFileException, WrongTaxonomyPackageException {
        // The order matters: each step throws on failure without undoing earlier steps. If
        // description.xml is unreadable, the package fields are already set and no entry points
        // are added.
        TaxonomyPackageReader.fillTaxonomyPackage(taxonomy);
        TaxonomyPackageReader.fillDescription(taxonomy);
        TaxonomyPackageReader.fillEntryPoints(taxonomy);
    }


    /**
     * Парсинг xml-файла с метаданными таксономии в объект данных
     *
     * @param taxonomyPackageFullPath - Полный путь к архиву
     * @return TaxonomyPackage - данные метаданных таксономии
     * @throws TaxonomyPackageXmlNotFoundException - если не удалось прочитать данные
     */
    private static TaxonomyPackage parseTaxonomyPackageXml(String taxonomyPackageFullPath)
            throws TaxonomyPackageXmlNotFoundException {
        // A null result means the entry could not be read, and it becomes the package-specific
        // exception.
        TaxonomyPackage taxonomyPackage = ZipUtils.unmarshalObjectFromZip(taxonomyPackageFullPath, TAXONOMY_PACKAGE_XML, TaxonomyPackage.class);
        if (taxonomyPackage == null) {
            throw new TaxonomyPackageXmlNotFoundException();
        }
        return taxonomyPackage;
    }

    /**
     * Парсинг xml-файла с описанием таксономии в объект данных
     *
     * @param taxonomyPackageFullPath - Полный путь к архиву
     * @return TaxonomyDescription - данные метаданных таксономии
     * @throws WrongTaxonomyPackageException - если не удалось прочитать данные описания таксономии
     */
    private static TaxonomyDescription parseTaxonomyPackageDescription(String taxonomyPackageFullPath) throws WrongTaxonomyPackageException {
        // A missing or unreadable description is reported as a wrong package rather than as a
        // not-found error.
        TaxonomyDescription taxonomyDescription = ZipUtils.unmarshalObjectFromZip(taxonomyPackageFullPath,
                DESCRIPTION_XML, TaxonomyDescription.class);
        if (taxonomyDescription == null) {
            throw new WrongTaxonomyPackageException();
        }
        return taxonomyDescription;
    }

    /**
     * Парсинг xml-файла с данными о типах входных точек таксономии в объект данных
     *
     * @param taxonomyPackageFullPath - Полный путь к архиву
     * @return EntryPoints - данные типов входных точек
     * @throws TaxonomyEntryPointsNotFoundException - если не удалось прочитать данные
     */
    private static EntryPoints parseTaxonomyEntryPoints(String taxonomyPackageFullPath)
            throws TaxonomyEntryPointsNotFoundException {

        // A null result from the archive read becomes the entry-point-specific exception, which
        // lets callers tell which file failed.
        EntryPoints entryPoints = ZipUtils.unmarshalObjectFromZip(taxonomyPackageFullPath, TAXONOMY_ENTRY_POINTS_XML, EntryPoints.class);
        if (entryPoints == null) {
            throw new TaxonomyEntryPointsNotFoundException();
        }
        return entryPoints;
    }

    /**
     * Получение данных таксономии из xml-файла taxonomyPackage.xml в объект {@link Taxonomy}
     *
     * @param taxonomy - таксономия для записи
     * @throws TaxonomyPackageXmlNotFoundException - если не удалось прочитать данные пакета таксономии
     */
    private static void fillTaxonomyPackage(Taxonomy taxonomy) throws TaxonomyPackageXmlNotFoundException {
        // Every fill step reads the same archive path again, so the path must be set before
        // fillTaxonomyData is called.
        String taxonomyPackageFullPath = taxonomy.getFilePath();
        // Получение объекта с данными о таксономии
        TaxonomyPackage taxonomyPackage = parseTaxonomyPackageXml(taxonomyPackageFullPath);
        // Подготовка данных таксономы из xml
        taxonomy.setTaxonomyPackageIdentifier(taxonomyPackage.getIdentifier());
        taxonomy.setTaxonomyPackageName(taxonomyPackage.getName());
        taxonomy.setTaxonomyPackageVersion(taxonomyPackage.getVersion());
    }

    /**
     * Получение данных таксономии из xml-файла description.xml в объект {@link Taxonomy}
     *
     * @param taxonomy - таксономия для записи
     */
    private static void fillDescription(Taxonomy taxonomy) throws WrongTaxonomyPackageException {
        String taxonomyPackageFullPath = taxonomy.getFilePath();

        // Получение описания таксономии
        TaxonomyDescription taxonomyDescription = parseTaxonomyPackageDescription(taxonomyPackageFullPath);
        // Подготовка данных таксономии
        taxonomy.setDescriptionVersion(taxonomyDescription.getVersion());
        taxonomy.setDescriptionDateBegin(taxonomyDescription.getDateBegin());
        taxonomy.setDescriptionDateEnd(taxonomyDescription.getDateEnd());
        taxonomy.setDescriptionDatePublic(taxonomyDescription.getDatePublic());
        taxonomy.setDescriptionComments(taxonomyDescription.getComments());

    }

    /**
     * Получение данных о типах входных точек таксономии из xml-файла entry_point.xml в объект {@link TaxonomyEntryPoint}
     *
     * @param taxonomy - таксономия для записи
     */
    private static void fillEntryPoints(Taxonomy taxonomy) throws TaxonomyEntryPointsNotFoundException {
        // The entry point file is read from the same archive as the package and description data.
        String taxonomyPackageFullPath = taxonomy.getFilePath();
        // Получение данных о типах входных точек таксономии
        EntryPoints entryPoints = parseTaxonomyEntryPoints(taxonomyPackageFullPath);
        // The method appends to the taxonomy's existing collection rather than replacing it. That
        // collection must be non-null, and a second call adds duplicate entry points. An empty
        // list adds nothing.
        entryPoints.getEntryPoints().stream().forEach(tep -> {
            TaxonomyEntryPoint entryPoint = new TaxonomyEntryPoint();
            entryPoint.setNfoType(tep.getNfoType());
            entryPoint.setReportType(tep.getReportType());
            // The Version element becomes the entry point's own version. It is kept apart from the
            // package and description versions set earlier.
            entryPoint.setEntryPointVersion(tep.getVersion());
            entryPoint.setReportPeriodType(tep.getReportPeriodType());
            entryPoint.setPathToXsd(tep.getPathToXsd());
            entryPoint.setNfoTypeRus(tep.getNfoTypeRus());
            entryPoint.setReportTypeRus(tep.getReportTypeRus());
            entryPoint.setReportPeriodTypeRus(tep.getReportPeriodTypeRus());
            entryPoint.setReportMsgRus(tep.getReportMsgRus());
            // This sets the back-reference, so each new entry point points to the taxonomy that
            // owns it.
            entryPoint.setTaxonomy(taxonomy);
            taxonomy.getTaxonomyEntryPoints().add(entryPoint);
        });
    }
}
