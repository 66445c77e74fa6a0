/*
 * Collects the settings for one Arelle run and turns them into a commons-exec command line.
 * buildCommand resolves the executable, then either returns early for an xlsx log merge or a
 * difference-protocol run, or appends file, validation, package, key, parameter, output-file,
 * Excel-log, language, formula and log-format arguments in a fixed order. Each output option that
 * gets a temp file is also recorded in outputFiles, so callers read that map after building the
 * command. Socket logging, set up only on the validation path in addFormulaCommands, sends output
 * options to a port marker instead of files.
 */
package ru.ixravik.xbrl.core.arelle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.exec.CommandLine;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.exception.CommandExecutionException;
import ru.ixravik.xbrl.core.utils.FileUtils;

/**
 * Параметры запуска Arelle и построение командной строки
 */
@Data
public class ArelleCmdOptions {
    private static final Logger log = LoggerFactory.getLogger(ArelleCmdOptions.class);

    //путь к исполняемому файлу
    private String arelleExecutable;
    //путь к проверяемому файлу
    private String filePath;
    //параметры запуска
    private Map<String, String> parameters = new HashMap<>();
    //список formula-идентификаторов
    private List<String> formulaRunIDsList = new ArrayList<>();
    //путь к файлу с formula-идентификаторами
    private String formulaRunIDsFile;
    //доп. проверка
    private boolean validation = false;
    //проверка с плагинами EBA/EFM
    private boolean vFlag = false;
    //пакеты для загрузки
    private String[] packages;
    //--formula none
    private Boolean formulaNone = false;
    //конвертация iXBRL
    private Boolean iXbrlConvert = false;
    //роль label'ов
    private String labelRole;
    //перенаправление лога по сокету
    private Boolean logOverSocket = false;
    //путь к файлу лога  Excel
    private String xlsxLogPath = null;
    //тайминг (иначе – multiprocess)
    private boolean includeTiming;
    //порт для лога по сокету
    private int socketLogPort = 0;
    //путь к файлу лога Excel для объединения (--merge_xlsx)
    private String mergedARXlsxLogPath;

    /**
     * Default output options, used when enabledFileOutputOptions is null or empty; every entry
     * except exportDir becomes "--<name> <temp .xml file>", while exportDir is treated as a
     * directory.
     */
    public static final String[] FILE_OUTPUT_OPTIONS = {
            "DTS",
            "facts",
            "factTable",
            "concepts",
            "pre",
            "cal",
            "dim",
            "formulae",
            "viewArcrole",
            "roleTypes",
            "arcroleTypes",
            "testReport",
            "rssReport",
            "logFile",
            "exportDir",
            "parametersFile",
            "iXbrlConvertFile",
            "refFile",
            "labelRolesFile",
            "namespacesFile"
    };

    // option name to file path map
    private Map<String,String> outputFiles = new HashMap<>();
    // flag to enable file output for current run
    private boolean saveFileOutput = false;
    // list of file output options to be enabled (if null - means all FILE_OUTPUT_OPTIONS should be enabled)
    private String[] enabledFileOutputOptions = null;

    /**
     * tempRootDir is used only when saveFileOutput is on and logOverSocket is off; a blank
     * arelleExecutable throws CommandExecutionException before anything is built.
     */
    public CommandLine buildCommand(String tempRootDir) throws CommandExecutionException {
        // Проверка наличия исполняемого файла
        if (StringUtils.isBlank(arelleExecutable)) {
            log.error("Arelle executable not specified");
            throw new CommandExecutionException();
        }
        // Splitting on whitespace lets the setting carry extra leading arguments: for "a b.py",
        // "a" is resolved against the working directory to an absolute path and "b.py" becomes the
        // first argument.
        String[] splittedExecutable = arelleExecutable.split("\\s+");
        String executable = splittedExecutable[0];
        File file = new File(executable);
        String absolutePath = file.getAbsolutePath();
        ArelleCommandLine cmdLine = new ArelleCommandLine(absolutePath);
        Arrays.stream(splittedExecutable).skip(1).forEach(cmdLine::addArgument);

        //мёрж двух логов
        if (StringUtils.isNotBlank(mergedARXlsxLogPath)) {
            // Merge mode returns before -f, --key and --logFormat are added, so every other option
            // is ignored.
            cmdLine.addArgumentPair("--merge_xlsx", mergedARXlsxLogPath);
            return cmdLine;
        }

        // Difference-protocol mode passes only the parameters, each as "--key" with a quoted
        // value; for example {differenceProtocolPath=x} yields --differenceProtocolPath "x".
        if (parameters.containsKey("differenceProtocolPath")) {
            // Протокол различий: передаются только параметры
            parameters.forEach((k, v) -> cmdLine.addArgumentPair("--" + k, "\"" + v + "\""));
            return cmdLine;
        }

        // The path is wrapped in literal quotes; a null filePath becomes the quoted text null.
        cmdLine.addArgumentPair("-f", "\"" + filePath + "\"");

        // -v is added once if either flag is set. vFlag adds the EBA/EFM plugins and disclosure
        // system, validation adds the skip-assertion list, and formulaRunIDsFile is passed only
        // inside this branch.
        if (validation || vFlag) {
            cmdLine.addArgument("-v");
            if (vFlag) {
                //расширения
                cmdLine.addArgumentPair("--plugins", "validate/EBA|validate/EFM");
                cmdLine.addArgumentPair("--disclosureSystem", "cbr");
            }
            if (validation) {
                cmdLine.addArgumentPair("--skipAssertion", "anketa-assets\\lib\\utils\\SkipAssertion.txt");
            }

            if (formulaRunIDsFile != null) {
                cmdLine.addArgumentPair("--formulaRunIDsFile", formulaRunIDsFile);
            }

        }
        // Пакеты
        if (ArrayUtils.isNotEmpty(packages)) {
            cmdLine.addArgumentPair("--packages", String.join("|", packages));
        }

        // Ключ запуска Arelle (хэш времени и рабочего каталога)
        cmdLine.addArgumentPair("--key", buildStartKey());

        // Добавление аргументов для изменения значений параметров
        if (!parameters.keySet().isEmpty()) {
            // Parameters are joined as key=value pairs with commas, e.g. {a=1, b=2} gives
            // --parameters a=1,b=2, in HashMap iteration order.
            cmdLine.addArgumentPair("--parameters",
                    parameters.entrySet().stream().map(it -> it.getKey() + "=" + it.getValue()).collect(Collectors.joining(",")));
        }

        //сохранение вывода во временные файлы
        if (saveFileOutput && !logOverSocket) {
            log.info("dir " + tempRootDir);
            String outputDir = FileUtils.relativePathToAbsolute(tempRootDir);
            log.info("output opts: {}", Arrays.toString(enabledFileOutputOptions));
            log.info("output dir:" + outputDir);
            // A null or empty enabled list falls back to the full FILE_OUTPUT_OPTIONS set.
            String[] processedFileOutputOptions = ArrayUtils.isNotEmpty(enabledFileOutputOptions) ? enabledFileOutputOptions : ArelleCmdOptions.FILE_OUTPUT_OPTIONS;
            // сохранение всех необходимых опций вывода во временные файлы
            Arrays.stream(processedFileOutputOptions)
                    .filter(option -> !option.equals("exportDir"))
                .forEach(
                        option -> {
                            // For option "facts" the suffix is ".facts.xml", and FileUtils creates
                            // the name inside the absolute outputDir. The option-to-path entry
                            // goes into outputFiles so the caller can read that file after Arelle
                            // exits.
                            String temporaryFileNameSuffix = "." + option + ".xml";
                            log.info("trying to generate temp " + temporaryFileNameSuffix + " at " + outputDir);
                            String temporaryFileName = FileUtils.getTempFileName(temporaryFileNameSuffix, outputDir);
                            outputFiles.put(option, temporaryFileName);
                            cmdLine.addArgumentPair("--" + option, temporaryFileName);
                        }
                );

            // exportDir was filtered out above because it needs a directory and the separate
            // --export flag.
            boolean exportDirEnabled = Arrays.asList(processedFileOutputOptions).contains("exportDir");
            if(exportDirEnabled) {
                //опция --exportDir требует опции --export и указывает на каталог, а не на файл
                String tempDir = null;
                try {
                    // If the directory can't be created, neither --export nor --exportDir is added
                    // and outputFiles has no exportDir entry, but the command is still returned.
                    tempDir = generateUniqueTemporaryDir(tempRootDir);
                    cmdLine.addArgument("--export");
                    cmdLine.addArgumentPair("--exportDir", tempDir + File.separator);
                    // The trailing separator marks the value as a directory path.
                    outputFiles.put("exportDir", tempDir + File.separator);

                    for (Map.Entry<String, String> e : outputFiles.entrySet())
                        log.info("OutputfilesMap: " + e.getKey() + " " + e.getValue());


                } catch (IOException e) {
                    log.error("Can't create temporary directory " + tempDir + ". Options --export and --exportDir not used.");
                    e.printStackTrace();

                }
            }
        }

        // Экспорт лога в Excel
        if (xlsxLogPath != null) {
            // --includeTiming and --multiproc are alternatives and are added only when an Excel
            // log is requested.
            cmdLine.addArgumentPair("--export_excel", xlsxLogPath);
            if (includeTiming) {
                cmdLine.addArgument("--includeTiming");
            } else {
                cmdLine.addArgument("--multiproc");
            }
        }

        cmdLine.addArgumentPair("--uiLang", "ru");
        cmdLine.addArgumentPair("--labelLang", "ru-RU");

        // Formula execution is requested only for validation runs; if formulaNone is also set, a
        // second --formula pair follows.
        if (validation)
            addFormulaCommands(cmdLine);

        // отключение формул
        if (formulaNone) {
            cmdLine.addArgumentPair("--formula", "none");
        }

        //конвертация iXBRL
        if (iXbrlConvert) {
            cmdLine.addArgument("--iXbrlConvert");
        }

        //роль label'ов
        if (StringUtils.isNotBlank(labelRole)) {
            cmdLine.addArgumentPair("--labelRole", labelRole);
        }

        // Формат лога
        cmdLine.addArgumentPair("--logFormat", getLogFormat());

        return cmdLine;
    }

    /**
     * The key is the SHA-256 hex of the epoch seconds, rounded down to 10 seconds, joined with the
     * working directory path. For example, 12:00:37.512 becomes 12:00:30.000, so two runs from the
     * same directory within one 10-second window get the same key.
     */
    private String buildStartKey() {
        String path = FilenameUtils.getFullPathNoEndSeparator(new File(".").getAbsolutePath());
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        calendar.setTime(date);
        // время округляется вниз до 10 секунд
        calendar.set(Calendar.SECOND, calendar.get(Calendar.SECOND) / 10 * 10);
        calendar.set(Calendar.MILLISECOND, 0);

        return DigestUtils.sha256Hex(String.valueOf(calendar.getTimeInMillis() / 1000) + path);
    }

    private static String generateUniqueTemporaryDir(String tempRootDir) throws IOException {
        // Each call makes a fresh UUID-named subdirectory under tempRootDir; an IOException is
        // thrown if it can't be created.
        String temporaryDir = FilenameUtils.concat(tempRootDir, UUID.randomUUID().toString());
        return FileUtils.mkDirs(temporaryDir);
    }

    /**
     * Builds a Python-logging style pattern from ArelleOutputParser.AVAILABLE_OPTIONS; options
     * ["a","b"] give "%(a)s DIVIDER %(b)s ENDOFROW\"", whose markers separate fields and rows in
     * Arelle's log output.
     */
    private String getLogFormat() {
        String[] optStrings = Arrays.stream(ArelleOutputParser.AVAILABLE_OPTIONS).map(o -> "%(" + o + ")s").toArray(String[]::new);
        String logFormat = String.join(" DIVIDER ", optStrings) + " ENDOFROW\"";
        return logFormat;
    }

    private void addFormulaCommands(ArelleCommandLine cmdLine) {
        String[] formulaArgs = {};
        cmdLine.addArgument("--calcDecimal");
        cmdLine.addArgument("--infoset");
        cmdLine.addArgumentPair("--formula", "run");
        cmdLine.addArgument("--formulaUnsatisfiedAsser");
        Arrays.stream(formulaArgs).forEach(arg -> cmdLine.addArgument("--" + arg));
        // Socket output is set up only when logOverSocket is true and the port is in 1..65535.
        // Each output option except exportDir then targets "<port>_socket", e.g. port 9000 gives
        // --facts 9000_socket.
        if (logOverSocket && (socketLogPort > 0) && socketLogPort <= 65535) {
            cmdLine.addArgument("--logOverSocket");
            cmdLine.addArgument("--multiproc");
            // направление всех необходимых опций вывода в сокет
            String[] processedFileOutputOptions = ArrayUtils.isNotEmpty(enabledFileOutputOptions) ? enabledFileOutputOptions : ArelleCmdOptions.FILE_OUTPUT_OPTIONS;
            Arrays.stream(processedFileOutputOptions)
                    .filter(option -> !option.equals("exportDir"))
                    .forEach(option -> cmdLine.addArgumentPair("--" + option, socketLogPort + "_socket")
                    );
        }
        //на данный момент сокет не используется совместно с сохранением файлов
    }

    /**
     * Non-static inner class whose only addition is addArgumentPair.
     */
    class ArelleCommandLine extends CommandLine {

        /**
         * Creates a command line.
         */
        public ArelleCommandLine(String executable) {
            super(executable);
        }

        /**
         * Adds the key and the value as two separate arguments, in that order, so an option is
         * always directly followed by its value.
         */
        public void addArgumentPair(String key, String value) {
            addArgument(key);
            addArgument(value);
        }
    }
}
