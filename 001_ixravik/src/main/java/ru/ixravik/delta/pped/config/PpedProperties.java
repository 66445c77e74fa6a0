/*
 * Binds the "pped" block of Spring configuration into one bean with nested groups for spreadsheet
 * output flags, multipart upload limits, storage paths, XBRL namespaces, paging limits and a
 * metadata prefix. Spring's JavaBean binding fills each group through its setters. Readers then
 * fetch values through the getters, and some getters do work rather than just return the field:
 * the storage getters route every path through FileUtils.mkDirs, and the namespace group filters
 * its list. Lombok's @Data keeps any hand-written accessor and generates only the missing ones,
 * such as equals, hashCode and toString.
 */
package ru.ixravik.delta.pped.config;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.unit.DataSize;

import lombok.Data;
import lombok.EqualsAndHashCode;
import ru.ixravik.xbrl.core.utils.FileUtils;

@Configuration
@ConfigurationProperties(prefix = "pped")
@Data
public class PpedProperties {
    /**
     * Primitive flags default to false when the key is absent, so both features are off unless
     * configured.
     */
    private boolean xbrlCheckSkipped;
    private boolean processLogOverSocket;
    /**
     * Boxed, so an absent key leaves null rather than 0, and callers must check it before
     * unboxing.
     */
    private Integer logSocketPort;
    /**
     * The nested groups from here on stay null when no key under their prefix is present, for
     * example no "pped.xlsx.*" leaves this field null.
     */
    private Xlsx xlsx;
    private Multipart multipart;
    private Storage storage;
    private String packageExtension;
    private Xbrl xbrl;
    private Limits limits;
    private Meta meta;

    @Data
    public static class Xlsx{
        private boolean aspectDataWritten;
        private boolean axisIdWritten;

        public boolean isAspectDataWritten() {
            return aspectDataWritten;
        }

        public boolean isAxisIdWritten() {
            return axisIdWritten;
        }

        public void setAspectDataWritten(boolean aspectDataWritten) {
            this.aspectDataWritten = aspectDataWritten;
        }

        public void setAxisIdWritten(boolean axisIdWritten) {
            this.axisIdWritten = axisIdWritten;
        }
    }

    @Data
    public static class Multipart {
        String encoding;
        /**
         * Spring converts text such as "10MB" into a DataSize, and a bare number is read as bytes.
         */
        DataSize maxSize;

        public String getEncoding() {
            return encoding;
        }

        public DataSize getMaxSize() {
            return maxSize;
        }

        public void setEncoding(String encoding) {
            this.encoding = encoding;
        }

        public void setMaxSize(DataSize maxSize) {
            this.maxSize = maxSize;
        }
    }

    @Data
    public static class Storage {
        String xbrlStorage;
        String attachmentStorage;
        String taxonomyStorage;
        String templateStorage;
        String diffProtocolStorage;

        String appLogsStorage;
        String tempStorage;
        String uploadStorage;
        String printedStorage;
        String exportStorage;

        String defaultStorage;

        String generatedTemplateStorage;

        /**
         * Returns the result of FileUtils.mkDirs on the configured path, not the raw field. The
         * call repeats on every read, so its side effects and cost apply each time a path is
         * requested rather than once at binding.
         */
        public String getXbrlStorage() {
            return FileUtils.mkDirs(xbrlStorage);
        }

        public String getAttachmentStorage() {
            return FileUtils.mkDirs(attachmentStorage);
        }

        public String getTaxonomyStorage() {
            return FileUtils.mkDirs(taxonomyStorage);
        }

        public String getTemplateStorage() {
            return FileUtils.mkDirs(templateStorage);
        }

        public String getTempStorage() {
            return FileUtils.mkDirs(tempStorage);
        }

        public String getUploadStorage() {
            return FileUtils.mkDirs(uploadStorage);
        }

        public String getDiffProtocolStorage() {
            return FileUtils.mkDirs(diffProtocolStorage);
        }

        public String getAppLogsStorage() {
            return FileUtils.mkDirs(appLogsStorage);
        }

        public String getPrintedStorage() {
            return FileUtils.mkDirs(printedStorage);
        }

        public String getExportStorage() {
            return FileUtils.mkDirs(exportStorage);
        }

        public String getDefaultStorage() {
            return FileUtils.mkDirs(defaultStorage);
        }

        public String getGeneratedTemplateStorage() {
            return FileUtils.mkDirs(generatedTemplateStorage);
        }

        public void setXbrlStorage(String xbrlStorage) {
            this.xbrlStorage = xbrlStorage;
        }

        public void setAttachmentStorage(String attachmentStorage) {
            this.attachmentStorage = attachmentStorage;
        }

        public void setTaxonomyStorage(String taxonomyStorage) {
            this.taxonomyStorage = taxonomyStorage;
        }

        public void setTemplateStorage(String templateStorage) {
            this.templateStorage = templateStorage;
        }

        public void setDiffProtocolStorage(String diffProtocolStorage) {
            this.diffProtocolStorage = diffProtocolStorage;
        }

        public void setAppLogsStorage(String appLogsStorage) {
            this.appLogsStorage = appLogsStorage;
        }

        public void setTempStorage(String tempStorage) {
            this.tempStorage = tempStorage;
        }

        public void setUploadStorage(String uploadStorage) {
            this.uploadStorage = uploadStorage;
        }

        public void setPrintedStorage(String printedStorage) {
            this.printedStorage = printedStorage;
        }

        public void setExportStorage(String exportStorage) {
            this.exportStorage = exportStorage;
        }

        public void setDefaultStorage(String defaultStorage) {
            this.defaultStorage = defaultStorage;
        }

        public void setGeneratedTemplateStorage(String generatedTemplateStorage) {
            this.generatedTemplateStorage = generatedTemplateStorage;
        }
    }

    @Data
    public static class Xbrl {
        /**
         * Initialised to an empty list so getFactsNamespaces works when no namespaces are
         * configured, returning an empty array instead of failing.
         */
        private List<Namespace> namespace = new ArrayList<>();

        /**
         * Keeps only entries whose facts flag is Boolean.TRUE, since BooleanUtils.isTrue treats
         * null as false. For entries a(true), b(null) and c(false), only a is returned, and the
         * list's order is kept.
         */
        public Namespace[] getFactsNamespaces() {
            return namespace.stream().filter(n -> BooleanUtils.isTrue(n.facts)).toArray(Namespace[]::new);
        }

        @Data
        public static class Namespace {
            private String prefix;
            private String uri;
            // not part of equality: namespaces match by prefix and uri only
            @EqualsAndHashCode.Exclude
            private Boolean facts;
            /**
             * No-argument constructor needed by the binder, which creates the entry and then calls
             * the setters, so facts stays null unless set.
             */
            public Namespace() {}
            /**
             * Takes a primitive boolean that is boxed into facts, so objects built here never have
             * a null flag. Arguments arrive as prefix, uri, facts even though the fields are
             * assigned in another order.
             */
            public Namespace(String prefix, String uri, boolean facts) {
                this.uri = uri;
                this.prefix = prefix;
                this.facts = facts;
            }

            public String getPrefix() {
                return prefix;
            }

            public String getUri() {
                return uri;
            }

            public Boolean getFacts() {
                return facts;
            }

            public void setPrefix(String prefix) {
                this.prefix = prefix;
            }

            public void setUri(String uri) {
                this.uri = uri;
            }

            public void setFacts(Boolean facts) {
                this.facts = facts;
            }
        }
    }

    @Data
    public static class Limits {
        private Validation validation;
        /**
         * Boxed like the other limits, so null means not configured and is distinct from zero.
         */
        private Integer logPageSize;
        private Integer maxStructuredViewSize;

        public Validation getValidation() {
            return validation;
        }

        public Integer getLogPageSize() {
            return logPageSize;
        }

        public Integer getMaxStructuredViewSize() {
            return maxStructuredViewSize;
        }

        public void setValidation(Validation validation) {
            this.validation = validation;
        }

        public void setLogPageSize(Integer logPageSize) {
            this.logPageSize = logPageSize;
        }

        public void setMaxStructuredViewSize(Integer maxStructuredViewSize) {
            this.maxStructuredViewSize = maxStructuredViewSize;
        }

        @Data
        public static class Validation {
            /**
             * Package-private like the other grouped fields, so access from outside the package
             * goes through the accessors.
             */
            Integer pageSize;
            Integer maxPerRest;

            public Integer getPageSize() {
                return pageSize;
            }

            public Integer getMaxPerRest() {
                return maxPerRest;
            }

            public void setPageSize(Integer pageSize) {
                this.pageSize = pageSize;
            }

            public void setMaxPerRest(Integer maxPerRest) {
                this.maxPerRest = maxPerRest;
            }
        }
    }

    @Data
    public static class Meta {
        /**
         * Plain string with no default, so it is null when "pped.meta.okud-prefix" is absent.
         */
        private String okudPrefix;

        public String getOkudPrefix() {
            return okudPrefix;
        }

        public void setOkudPrefix(String okudPrefix) {
            this.okudPrefix = okudPrefix;
        }
    }

}
