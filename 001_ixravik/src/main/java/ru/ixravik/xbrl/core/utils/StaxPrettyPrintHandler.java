package ru.ixravik.xbrl.core.utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Обработчик для прокси над XMLStreamWriter: перед каждым вложенным элементом пишет перевод
 * строки и отступ по глубине, а перед закрывающим тегом элемента с дочерними элементами - перевод
 * строки и отступ его уровня. Элементы с одним текстом остаются в одну строку. Перевод строки
 * перед корневым элементом пишет сам вызывающий.
 */
public class StaxPrettyPrintHandler implements InvocationHandler {

    private static final String INDENT = "  ";
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private final XMLStreamWriter target;

    private int depth = 0;
    // глубина -> были ли у открытого на ней элемента дочерние элементы
    private final Map<Integer, Boolean> hasChildElement = new HashMap<>();

    public StaxPrettyPrintHandler(XMLStreamWriter target) {
        this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        if ("writeStartElement".equals(methodName)) {
            startChild();
            hasChildElement.put(depth, false);
            depth++;
        } else if ("writeEmptyElement".equals(methodName)) {
            startChild();
        } else if ("writeEndElement".equals(methodName)) {
            depth--;
            if (Boolean.TRUE.equals(hasChildElement.get(depth))) {
                newLine(depth);
            }
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private void startChild() throws Exception {
        if (depth > 0) {
            hasChildElement.put(depth - 1, true);
            newLine(depth);
        }
    }

    private void newLine(int level) throws Exception {
        target.writeCharacters(LINE_SEPARATOR + StringUtils.repeat(INDENT, level));
    }
}
