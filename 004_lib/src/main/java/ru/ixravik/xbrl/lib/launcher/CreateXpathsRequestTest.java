/*
 * Command-line launcher that asks Converter.createXpathsRequest to build an xpaths request from an
 * input file, a schema and a version, and writes the returned stream to a file. With no arguments
 * the built-in paths and an empty version are used; otherwise four positional arguments are
 * required.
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

public class CreateXpathsRequestTest {

    private static final Logger log = LoggerFactory.getLogger(CreateXpathsRequestTest.class);

    public static void main(String[] args) {

        try {
            String xsdUri = "/home/astra-admin/temp/schema0409725_po_treb.xsd";
            String inputFile = "/home/astra-admin/temp/schema0409725_po_treb.xsd.xml";
            File outputFile = new File("/home/astra-admin/temp/xpaths_request_ep.json");
            String version = "";

            if (args.length != 0) {
                xsdUri = args[0];
                inputFile = args[1];
                outputFile = new File(args[2]);
                version = args[3];
            }

            try (FileOutputStream outputStream = new FileOutputStream(outputFile);
                    InputStream input = Converter.createXpathsRequest(
                            inputFile,
                            xsdUri,
                            version)) {

                // Copies in 8192-byte chunks until read returns -1, writing only the bytes read
                // each time; for example, 20000 bytes go out as 8192, 8192 and 3616.
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }

            } catch (ConversionException e) {
                log.error(e + e.getMessage());
                throw new RuntimeException(e + e.getMessage());
            }

            log.info("Done");
        } catch (IOException ioe) {
            log.error("Ошибка ввода вывода " + ioe.getMessage());
        } catch (ArrayIndexOutOfBoundsException aiobe) {
            log.error("Ошибка входных параметров " + aiobe.getMessage());
        }

    }

}
