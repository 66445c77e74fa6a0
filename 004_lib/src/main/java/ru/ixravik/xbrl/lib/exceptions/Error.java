package ru.ixravik.xbrl.lib.exceptions;

/**
 * Тип ошибки при обработке документа.
 */
public enum Error {

    /**
     * Ошибка парсинга xsd-схемы отчета.
     */
    INVALID_XSD_SCHEMA {
        // Every constant overrides toString with user-facing Russian text instead of its name. Use
        // name() for a stable identifier, because valueOf(toString()) fails.
        @Override
        public String toString() {
            return "Ошибка парсинга xsd схемы отчета. Некорректная схема xsd.";
        }
    },

    /**
     * Некорректный xml-отчет.
     */
    INVALID_XML_DOC {
        @Override
        public String toString() {
            return "Ошибка парсинга xml отчета. Некорректный xml отчет.";
        }
    },

    /**
     * Ошибка парсинга json-файла со списком ролей из Ядра.
     */
    INVALID_JSON_ROLES {
        @Override
        public String toString() {
            return "Ошибка парсинга json-файла со списком ролей из Ядра.";
        }
    },

    /**
     * Некорректный xbrl отчет.
     */
    INVALID_XBRL_DOC {
        @Override
        public String toString() {
            return "Ошибка парсинга xbrl-instance отчета. Некорректный xbrl-instance отчет.";
        }
    },

    /**
     * Ошибка парсинга кеша Ядра.
     */
    INVALID_JSON_CACHE {
        @Override
        public String toString() {
            // The message names treeBasedTable.json and must stay in step with that cache file.
            // Dictionary failures use INVALID_JSON_DIC instead.
            return "Ошибка парсинга структуры кеша Ядра. Некорректный файл treeBasedTable.json кеша Ядра.";
        }
    },

    /**
     * Ошибка парсинга словарей из кеша Ядра.
     */
    INVALID_JSON_DIC {
        @Override
        public String toString() {
            return "Ошибка парсинга структуры кеша Ядра. Некорректный файл Dictionary.json кеша Ядра.";
        }
    },

    /**
     * Ошибка парсинга json-файла со списком рассчитанных дат из Ядра.
     */
    INVALID_JSON_XPATH {
        @Override
        public String toString() {
            return "Ошибка парсинга json-файла со списком рассчитанных дат из Ядра.";
        }
    },

    /**
     * Ошибка определения даты отчета из xml документа.
     */
    INVALID_REP_DATE {
        @Override
        public String toString() {
            // Covers a document whose reporting date cannot be determined, as distinct from an
            // unparsable document (INVALID_XML_DOC).
            return "Невозможно определить отчетную дату из документа. Некорректная отчетная дата.";
        }
    },

    /**
     * Ошибка парсинга контекста.
     */
    INVALID_CONTEXT {
        @Override
        public String toString() {
            return "Ошибка парсинга отчета. Некорректный контекст.";
        }
    },

    /**
     * Ошибка парсинга фактов.
     */
    INVALID_FACT {
        @Override
        public String toString() {
            return "Ошибка парсинга отчета. Некорректный факт.";
        }
    },

    /**
     * Ошибка связывания данных документа и структуры кеша Ядра.
     */
    INVALID_NODE {
        @Override
        public String toString() {
            return "Невозможно связать данные xml отчета со структурой кеша Ядра.";
        }
    },

    /**
     * Ошибка валидации xml отчета по xsd схеме.
     */
    VALIDATION_ERROR {
        @Override
        public String toString() {
            // Here the schema parsed, but the document does not conform to it. A schema that
            // cannot be parsed is INVALID_XSD_SCHEMA.
            return "Ошибка валидации xml отчета по xsd схеме.";
        }
    },

    /**
     * Ошибка входных параметров вызова.
     */
    ILLEGAL_ARGS {
        @Override
        public String toString() {
            return "Ошибка входных параметров вызова.";
        }
    },

    /**
     * Ошибка перевода xsd в шаблон.
     */
    XSLT_TRANSFORM_ERROR {
        @Override
        public String toString() {
            return "Ошибка приведения xsd к шаблону.";
        }
    },

    /**
     * Ошибка приведения объектной модели к xml документу.
     */
    XML_TRANSFORM_ERROR {
        @Override
        public String toString() {
            return "Ошибка приведения объектной модели к xml документу.";
        }
    };

}
