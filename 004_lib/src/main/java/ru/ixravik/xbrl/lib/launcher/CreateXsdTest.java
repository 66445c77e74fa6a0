/*
 * Command-line launcher that builds an XSD from a JSON description through
 * Converter.convertJsonToXsd and saves the resulting stream to a file. The entry-point label list
 * stays null, the roles source stays empty, and the final flag passed is always true. With no
 * arguments the built-in values are used. Otherwise args[0], args[1], args[3], args[4] and args[5]
 * supply the source, output, entry point, taxonomy id and version.
 */
package ru.ixravik.xbrl.lib.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CompletionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.lib.Converter;

public class CreateXsdTest {

    private static final Logger log = LoggerFactory.getLogger(CreateXsdTest.class);

    public static void main(String[] args) {

        try {
            List<String> entryPointLabel = null;
            String rolesJsonUri = "";
            String pathUri;
            File outputFile;
            String ep;
            String taxanomyId;
            String version;

            // Either branch assigns every local the conversion reads, as Java requires before use.
            // Six arguments are expected, and fewer throw an index error that the outer catch
            // logs.
            if (args.length == 0) {
                pathUri = "/home/intra.example/jdoe/temp/new_json/response_1784895820524.json";

                outputFile = new File("/home/intra.example/jdoe/temp/0409890_new_json.xsd");
                String dictionaryFile = "/home/intra.example/jdoe/temp/0409725/dic/Dictionary(String,String).json";
                ep = "http://www.ixravik.ru/xbrl/nso/lomb/rep/2025-11-14/ep/ep_nso_lomb_kr_sr_q_15rd_0420890.xsd";
                taxanomyId = "20251114.0";
                version = "5";
            } else {
                pathUri = args[0];
                outputFile = new File(args[1]);
                String dictionaryFile = args[2];
                ep = args[3];
                taxanomyId = args[4];
                version = args[5];
            }

            try (FileOutputStream outputStream = new FileOutputStream(outputFile);
                    InputStream input = Converter.convertJsonToXsd(
                            pathUri,
                            ep,
                            taxanomyId,
                            version,
                            entryPointLabel,
                            rolesJsonUri,
                            true)) {

                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }

            } catch (CompletionException e) {
                log.error(e + e.getMessage());
                throw new RuntimeException(e + e.getMessage());
            }

            log.info("Done!");

        } catch (IOException ioe) {
            log.error("Ошибка ввода вывода " + ioe.getMessage());
        } catch (ArrayIndexOutOfBoundsException aiobe) {
            log.error("Ошибка входных параметров " + aiobe.getMessage());
        } catch (Exception e) {
            log.error("Ошибка алгоритма " + e.getMessage());
            e.printStackTrace();
        }
    }

}
