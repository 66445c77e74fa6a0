/*
 * Command-line launcher for the reverse direction. It opens the source XML, its schema, a JSON
 * resource and an xpaths file as streams, passes them to Converter.convertXmlToXbrl and copies the
 * resulting XBRL stream into the output file. Defaults apply when no arguments are given;
 * otherwise at least six positional arguments are read. Conversion failures are logged and
 * rethrown as RuntimeException, which the outer handlers do not catch, so main ends with that
 * exception.
 */
package ru.ixravik.xbrl.lib.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.lib.Converter;
import ru.ixravik.xbrl.lib.exceptions.ConversionException;

public class ConvertXmlToXbrlTest {
    private static final Logger log = LoggerFactory.getLogger(ConvertXmlToXbrlTest.class);

    public static void main(String[] args) {

        try {
            String jsonUri = "/home/intra.example/jdoe/temp/20251009.0/cache (2).zip";
            String unitsUri = "/home/intra.example/jdoe/temp/UnitsFullList.xml";
            String periodsUri = "/home/intra.example/jdoe/temp/periods.json";

            String xsdUri = "/home/intra.example/jdoe/temp/20251009.0/ep_nso_lomb_kr_sr_q_15rd_0420890.xsd";
            String inputFile = "/home/intra.example/jdoe/temp/20251009.0/XML_1111111111111_ep_nso_lomb_kr_sr_q_15rd_0420890_20240930.xml";
            File outputFile = new File("/home/intra.example/jdoe/temp/output.xbrl");
            String ep = "https://www.ixravik.ru/xbrl/nso/purcb/rep/2025-11-01/ep/ep_nso_purcb_m_q_y_10rd_kr_sr_0409725.xsd";
            String xPaths = "/home/intra.example/jdoe/temp/response_ep.json";

            // Arguments in order are json, units, periods, schema, input and output, then the
            // optional entry point and xpaths. With fewer than six, the missing index throws and
            // is only logged.
            if (args.length != 0) {
                jsonUri = args[0];
                unitsUri = args[1];
                periodsUri = args[2];

                xsdUri = args[3];
                inputFile = args[4];
                outputFile = new File(args[5]);

                // the last two arguments are optional
                if(args.length > 6 && args[6] != null){
                    ep = args[6];
                }

                if(args.length > 7 && args[7] != null){
                    xPaths = args[7];
                }

            }

            // Resources open left to right and close in reverse, so the converter's stream is
            // closed before the inputs it reads. The output file is opened first, so it is created
            // or emptied even when a later input file is missing and FileNotFoundException ends
            // the run.
            try (FileOutputStream outputStream = new FileOutputStream(outputFile);
                    FileInputStream xmlIn = new FileInputStream(inputFile);
                    FileInputStream xsdIn = new FileInputStream(xsdUri);
                    FileInputStream jsonIn = new FileInputStream(jsonUri);
                    FileInputStream xPathsIn = new FileInputStream(xPaths);
                    InputStream input = Converter.convertXmlToXbrl(
                            xmlIn,
                            xsdIn,
                            jsonIn,
                            xPathsIn)) {

                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            } catch (ConversionException e) {
                log.error(e + e.getMessage());
                throw new RuntimeException(e + e.getMessage());
            }

            log.info("Done!");

        } catch (IOException ioe) {
            log.error("Ошибка ввода вывода " + ioe.getMessage());
        } catch (ArrayIndexOutOfBoundsException aiobe) {
            log.error("Ошибка входных параметров " + aiobe.getMessage());
        }
    }
}
