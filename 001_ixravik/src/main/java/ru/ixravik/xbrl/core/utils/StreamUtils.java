package ru.ixravik.xbrl.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class StreamUtils {

    /**
     * Читает поток до конца как текст UTF-8. Поток не закрывается, так что из ZipInputStream
     * читается только текущая запись.
     */
    public static String extractTextFromInputStream(InputStream inputStream) throws IOException {
        return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
    }
}
