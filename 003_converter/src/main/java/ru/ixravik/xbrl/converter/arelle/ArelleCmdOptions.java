/*
 * Turns the option fields into a command line for running Arelle. buildCommand reads every field
 * and returns an ArelleCommandLine, a commons-exec CommandLine with a helper that appends a key
 * and its value. A set merge path or a differenceProtocolPath parameter each returns a short
 * special-purpose command early. Otherwise the command gets the input file, validation and formula
 * flags, a start key, the parameters, output targets, the Excel log, languages and a log format.
 * buildCommand also fills outputFiles with the temporary path chosen for each output option, so
 * read outputFiles only after the command is built.
 */
package ru.ixravik.xbrl.converter.arelle;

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

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.exec.CommandLine;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import ru.ixravik.xbrl.converter.exception.CommandExecutionException;
import ru.ixravik.xbrl.converter.utils.FileUtils;

@Data
@Slf4j
/**
 * Класс параметров аргументов для Arelle
 */
public class ArelleCmdOptions {
    /**
     * Путь к executable файлу Arelle
     */
    private String       arelleExecutable;
    /**
     * Путь к обрабатываемому файлу
     */
    private String       filePath;
    /**
     * Параметры
     */
    private Map<String, String> parameters = new HashMap<>();
    /**
     * Идентификаторы
     */
    private List<String> formulaRunIDsList = new ArrayList<>();
    /**
     * Файл с идентификаторами
     */
    private String       formulaRunIDsFile;
    /**
     * Валидация
     */
    private boolean      validation = false;
    /**
     * Валидация плагинами EBA/EFM
     */
    private boolean      vFlag = false;
    /**
     * Пакеты
     */
    private String[]     packages;
    /**
     * Отсутствие формул
     */
    private Boolean      formulaNone = false;
    /**
     * Конвертер в iXBRL
     */
    private Boolean      iXbrlConvert = false;
    /**
     * Роль в label
     */
    private String       labelRole;
    /**
     * Запись в сокет
     */
    private Boolean      logOverSocket = false;
    /**
     * Путь к Excel логу
     */
    private String       xlsxLogPath = null;
    /**
     * Учет timing
     */
    private boolean      includeTiming;
    /**
     * Порт сокета
     */
    private int          socketLogPort = 0;

    /**
     * When not blank, buildCommand emits only the executable and --merge_xlsx with this path,
     * ignoring every other option.
     */
    private String mergedARXlsxLogPath;
    /**
     * Опции
     */
    public static final String[] FILE_OUTPUT_OPTIONS = {"DTS", "facts", "factTable", "concepts", "pre", "cal", "dim", "formulae", "viewArcrole", "roleTypes", "arcroleTypes", "testReport", "rssReport", "logFile", "exportDir", "parametersFile", "iXbrlConvertFile", "refFile", "labelRolesFile", "namespacesFile"};
    /**
     * Map доступных файлов
     */
    private Map<String, String> outputFiles = new HashMap<>();
    /**
     * Сохранение файла
     */
    private boolean             saveFileOutput = false;
    /**
     * Доступные опции
     */
    private String[]            enabledFileOutputOptions = null;

    /**
     * Строитель команд
     *
     * @return строка команды
     */
    public CommandLine buildCommand() throws CommandExecutionException {

        // An empty executable is rejected here, before the split, so it cannot become an empty
        // program name.
        if (StringUtils.isBlank(this.arelleExecutable)) {
            log.error("Arelle executable not specified");
            throw new CommandExecutionException();
        }

        // The first whitespace-separated token is the program, resolved against the working
        // directory. The remaining tokens become leading arguments, so "python arelleCmdLine.py"
        // runs python with the script as its first argument.
        String[]           splittedExecutable = this.arelleExecutable.split("\\s+");
        String             executable         = splittedExecutable[0];
        File               file               = new File(executable);
        String             absolutePath       = file.getAbsolutePath();
        ArelleCommandLine  cmdLine            = new ArelleCommandLine(absolutePath);
        Arrays.stream(splittedExecutable).skip(1).forEach(cmdLine::addArgument);

        // Если указан выходной логфайл - то мы запускаем Arelle специально для сведения анкет в него
        // И тогда больше ничего не нужно, чтобы это работало
        if (StringUtils.isNotBlank(mergedARXlsxLogPath)) {
            cmdLine.addArgumentPair("--merge_xlsx", mergedARXlsxLogPath);
            return cmdLine;
        }

        // Если указан differenceProtocolPath в параметрах - это анкета отличий и мы запускаем Arelle тоже специально
        if (parameters.containsKey("differenceProtocolPath")) {
            // Difference-protocol mode passes each parameter as its own --name pair, with literal
            // double quotes around the value, and nothing else.
            parameters.forEach((k, v) -> cmdLine.addArgumentPair("--" + k, "\"" + v + "\""));
            return cmdLine;
        }

        // Отдельно обрабатываем файл, указанный по ключу -f
        cmdLine.addArgumentPair("-f", "\"" + this.filePath + "\"");

        // -v is added once even when both flags are set. formulaRunIDsFile is passed only inside
        // this branch, so it is ignored without validation.
        if (validation || vFlag) {
            cmdLine.addArgument("-v");
            if (vFlag) {
                cmdLine.addArgumentPair("--plugins", "validate/EBA|validate/EFM");
                cmdLine.addArgumentPair("--disclosureSystem", "cbr");
            }
            if (validation) {
                cmdLine.addArgumentPair("--skipAssertion", "anketa-assets\\lib\\utils\\SkipAssertion.txt");
            }
            if (this.formulaRunIDsFile != null) {
                cmdLine.addArgumentPair("--formulaRunIDsFile", this.formulaRunIDsFile);
            }
        }

        if (ArrayUtils.isNotEmpty(packages)) {
            cmdLine.addArgumentPair("--packages", String.join("|", packages));
        }

        // Every ordinary run carries a start key; see buildStartKey for how it is derived.
        cmdLine.addArgumentPair("--key", buildStartKey());
        // Parameters are joined as "a=1,b=2". Their order follows HashMap iteration, so it is not
        // the insertion order.
        if (!parameters.keySet().isEmpty())
            cmdLine.addArgumentPair("--parameters",
                    parameters.entrySet().stream()
                            .map(it -> it.getKey() + "=" + it.getValue())
                            .collect(Collectors.joining(",")));

        // File outputs are skipped in socket mode, because addFormulaCommands then routes the same
        // options to the socket port.
        if (this.saveFileOutput && !this.logOverSocket) {

            // A null or empty enabled list falls back to every option in FILE_OUTPUT_OPTIONS.
            String[] processedFileOutputOptions = ArrayUtils.isNotEmpty(this.enabledFileOutputOptions) ? this.enabledFileOutputOptions : ArelleCmdOptions.FILE_OUTPUT_OPTIONS;

            Arrays.stream(processedFileOutputOptions)
                    .filter(option -> !option.equals("exportDir"))
                    .forEach(option -> {
                        // For "facts" the suffix is ".facts.xml". The resulting temporary name is
                        // stored under "facts" and passed as --facts.
                        String temporaryFileNameSuffix = "." + option + ".xml";
                        String temporaryFileName = FileUtils.getTempFileName(temporaryFileNameSuffix);
                        outputFiles.put(option, temporaryFileName);
                        cmdLine.addArgumentPair("--" + option, temporaryFileName);
                    });

            // exportDir gets a fresh directory rather than a single file, so it is handled apart
            // from the loop above.
            boolean exportDirEnabled = Arrays.asList(processedFileOutputOptions).contains("exportDir");
            if (exportDirEnabled) {

                String tempDir = null;
                try {
                    // If the directory cannot be created, --export and --exportDir are left out,
                    // outputFiles gets no exportDir entry, and the build continues.
                    tempDir = generateUniqueTemporaryDir();
                    cmdLine.addArgument("--export");
                    cmdLine.addArgumentPair("--exportDir", tempDir+File.separator);

                    // The recorded path ends with a separator, exactly as it is passed to Arelle.
                    outputFiles.put("exportDir", tempDir+File.separator);
                    for (Map.Entry<String, String> entry : outputFiles.entrySet()){
                        log.info("OutputfilesMap: "+entry.getKey()+" "+entry.getValue());
                    }

                } catch (IOException e) {
                    // в случае ошибки создания папки просто не используем соответствующие опции
                    log.error("Can't create temporary directory " + tempDir + ". Options --export and --exportDir not used.");
                    log.error("", e);
                }
            }

        }

        // The Excel log adds either --includeTiming or --multiproc, never both.
        if (this.xlsxLogPath != null) {
            cmdLine.addArgumentPair("--export_excel", this.xlsxLogPath);
            if (this.includeTiming) {
                cmdLine.addArgument("--includeTiming");
            } else {
                cmdLine.addArgument("--multiproc");
            }
        }

        cmdLine.addArgumentPair("--uiLang", "ru");
        cmdLine.addArgumentPair("--labelLang", "ru-RU");

        // Formula-run flags and socket routing exist only for validation runs.
        if (this.validation) {
            addFormulaCommands(cmdLine);
        }

        if (this.formulaNone) {
            cmdLine.addArgumentPair("--formula", "none");
        }

        if (this.iXbrlConvert) {
            cmdLine.addArgument("--iXbrlConvert");
        }

        if (StringUtils.isNotBlank(this.labelRole)) {
            cmdLine.addArgumentPair("--labelRole", this.labelRole);
        }

        // The log format is added last, whatever mode produced the earlier arguments.
        cmdLine.addArgumentPair("--logFormat", getLogFormat());

        return cmdLine;
    }

    /* Получить ключ */
    private String buildStartKey() {
        // new File(".").getAbsolutePath() ends in "/."; dropping that last component leaves the
        // working directory path.
        String path = FilenameUtils.getFullPathNoEndSeparator(new java.io.File( "." ).getAbsolutePath());
        /* Округляем время запуска операции с точностью до 10 секунд. Добавляем к этому ключу путь приложения */
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        calendar.setTime(date);
        // Seconds are rounded down to a multiple of ten, so 12:00:37.450 becomes 12:00:30.000. Two
        // runs from the same directory within one ten-second window therefore get the same key.
        calendar.set(Calendar.SECOND, (calendar.get(Calendar.SECOND) / 10) * 10);
        calendar.set(Calendar.MILLISECOND, 0);
        // The key is the SHA-256 hex digest of the epoch seconds followed by the directory path.
        return DigestUtils.sha256Hex(String.valueOf(calendar.getTimeInMillis()/1000) + path);
    }

    /**
     * A random UUID name under the system temp directory gives each call its own directory.
     * forceMkdir throws IOException if the directory cannot be created.
     */
    private static String generateUniqueTemporaryDir() throws IOException {
        String temporaryDirRoot = org.apache.commons.io.FileUtils.getTempDirectoryPath();
        String uid = UUID.randomUUID().toString();
        String temporaryDir = FilenameUtils.concat(temporaryDirRoot, uid);

        org.apache.commons.io.FileUtils.forceMkdir(new File(temporaryDir));

        return temporaryDir;
    }

    private String getLogFormat() {

        // Each name in ArelleOutputParser.AVAILABLE_OPTIONS becomes a Python logging placeholder,
        // so "level" becomes "%(level)s".
        String[]      optStrings = Arrays.stream(ArelleOutputParser.AVAILABLE_OPTIONS)
                .map(o -> "%(" + o + ")s")
                .toArray(String[]::new);

        // For two names a and b the result is %(a)s DIVIDER %(b)s ENDOFROW followed by one
        // double-quote character.
        StringBuilder sb      = new StringBuilder()
                .append(String.join(" DIVIDER ", optStrings))
                .append(" ENDOFROW")
                .append("\"");

        String logFormat = sb.toString();

        return logFormat;
    }

    private void addFormulaCommands(ArelleCommandLine cmdLine) {
        String[] formulaArgs = {};

        // These flags are added for every validation run, whatever the socket settings.
        cmdLine.addArgument("--calcDecimal");
        cmdLine.addArgument("--infoset");
        cmdLine.addArgumentPair("--formula", "run");
        cmdLine.addArgument("--formulaUnsatisfiedAsser");
        Arrays.stream(formulaArgs)
                .forEach(arg -> cmdLine.addArgument("--" + arg));

        // Socket mode needs logOverSocket and a port from 1 to 65535; otherwise no socket
        // arguments are added. It is reached only for validation runs, since buildCommand calls
        // this method only then.
        if (this.logOverSocket && this.socketLogPort > 0 && this.socketLogPort <= 65535) {
            cmdLine.addArgument("--logOverSocket");
            cmdLine.addArgument("--multiproc");

            String[] processedFileOutputOptions = ArrayUtils.isNotEmpty(this.enabledFileOutputOptions) ? this.enabledFileOutputOptions : ArelleCmdOptions.FILE_OUTPUT_OPTIONS;

            // Each output option except exportDir gets the value "<port>_socket", so port 5000
            // gives --facts 5000_socket.
            Arrays.stream(processedFileOutputOptions)
                    .filter(option -> !option.equals("exportDir"))
                    .forEach(option -> cmdLine.addArgumentPair("--" + option, this.socketLogPort + "_socket"));

            return;
        }

    }

    /**
     * This is a non-static inner class. addArgumentPair appends the key and then the value as two
     * separate arguments.
     */
    class ArelleCommandLine extends CommandLine {
        public ArelleCommandLine(String executable) {
            super(executable);
        }

        public void addArgumentPair(String key, String value) {
            addArgument(key);
            addArgument(value);
        }
    }
}
