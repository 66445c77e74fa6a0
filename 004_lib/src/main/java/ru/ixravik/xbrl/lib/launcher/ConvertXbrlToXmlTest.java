/*
 * Command-line launcher that converts an XBRL instance to XML by calling
 * Converter.convertXbrlToXml with an input file, a schema, a version string and an xpaths file,
 * then streams the returned bytes into an output file. Built-in defaults are used when no
 * arguments are given. Conversion errors are logged and rethrown unchecked, while I/O errors and
 * missing arguments are only logged.
 */
package ru.ixravik.xbrl.lib.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.lib.Converter;
import ru.ixravik.xbrl.lib.exceptions.ConversionException;

public class ConvertXbrlToXmlTest {

    private static final Logger log = LoggerFactory.getLogger(ConvertXbrlToXmlTest.class);

    public static void main(String[] args) {

        try {
            String xsdUri = "/home/intra.example/jdoe/temp/test_logs/ep_nso_purcb_nr_5rd_0409725.xsd";
            String inputFile = "/home/intra.example/jdoe/temp/test_logs/xbrl.xml";
            File outputFile = new File("/home/intra.example/jdoe/temp/test_logs/output_0420725.xml");
            String version = "20251102.0";
            String xPaths = "/home/intra.example/jdoe//temp/test_logs/response_ep.json";

            // Any argument switches to full override, so all five are needed in the order schema,
            // input, output, version, xpaths. With fewer, the missing index throws
            // ArrayIndexOutOfBoundsException before the output file is opened, and the outer catch
            // logs it.
            if (args.length != 0) {
                xsdUri = args[0];
                inputFile = args[1];
                outputFile = new File(args[2]);
                version = args[3];
                xPaths = args[4];
            }

            try (FileOutputStream outputStream = new FileOutputStream(outputFile);
                    InputStream input = Converter.convertXbrlToXml(
                            inputFile,
                            xsdUri,
                            version,
                            xPaths)) {
                // Copies in 8192-byte chunks until read returns -1, writing only the bytes
                // actually read.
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
