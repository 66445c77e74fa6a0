/*
 * Holds the application's settings, bound by Spring Boot from properties under the "converter"
 * prefix into the fields of this class and its nested static classes, with nested keys creating
 * nested objects. Lombok generates the accessors the binder uses, unless the class already
 * declares them. Fields with initial values keep those defaults when their keys are absent. Xbrl
 * filters its namespace list down to those flagged for fact output.
 */
package ru.ixravik.xbrl.converter.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.BooleanUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix="converter")
@Data
public class ConfigProperties {


   private String xbrlStorePath;
   private String attachmentsStorePath;
   private String templateStorePath;
   private String taxonomyStorePath;
   private String taxonomyHttpResource;
   private Boolean taxonomyAutoUpdate;
   private String arelleExecutable;
   private String differenceProtocolExecutable;
   private String arelleOptions;
   private String arelleValidationOptions;
   private String testConfigValue;
   private String electronappLogFileName;
   /**
    * Binding only overwrites fields whose keys are present, so without converter.log-page-size
    * this stays 50.
    */
   private Integer logPageSize = 50;

   private TestProperties testProperties;

   private Boolean xlsxWriteAspectData = false;
   private Boolean xlsxWriteAxisId = false;

   /* флаг для тестов, игнорировать проверку наличия xbrl формы в прилоежнии
    * */
   private Boolean skipXbrlCheck = false;
   /**
    * Unlike logPageSize, the nested pageSize has no default and stays null unless configured.
    */
   private  Validation validation;

   private Xbrl xbrl;
   /**
    * Defaults to 10000 when the property is not set.
    */
   private Integer maxStructuredViewSize = 10000;
   /* Флаг, говорящий, о том вывод в журнал нужно делать через сокеты, а не просто в файл.*/
   private Boolean processLogOverSocket = false;
   /*Номер порта сокета
   */
   private Integer logSocketPort = 0;

   private String diffProtocolStorePath;


   @Getter
   @Setter
   @EqualsAndHashCode
   @ToString
   public static class Xbrl {

	/**
	 * Starts empty, so getFactsNamespaces returns an empty array rather than failing when no
	 * namespaces are configured.
	 */
	private List<Namespace> namespace = new ArrayList<>();

	/**
	 * BooleanUtils.isTrue treats a null flag as false, so only namespaces with facts explicitly
	 * true pass; for namespaces a (true), b (null) and c (false) the result is just [a], in list
	 * order.
	 */
	public Namespace[] getFactsNamespaces(){
	    return namespace.stream().filter(n->BooleanUtils.isTrue(n.facts)).toArray(Namespace[]::new);
	}
   }

   @Data
   public static class Namespace{
	private String prefix;
	private String uri;
	/**
	 * Left out of equals and hashCode, so Namespace("x", "u", true) equals Namespace("x", "u",
	 * false); only prefix and uri decide equality.
	 */
	@EqualsAndHashCode.Exclude
	private Boolean facts; // Признак того, что фактов NS нужно в вывод
	/**
	 * The binder needs this no-argument constructor to create an instance before filling it
	 * through setters.
	 */
	public Namespace(){}
	/**
	 * The primitive argument is boxed, so a Namespace built here never has a null facts flag.
	 */
	public Namespace(String prefix, String uri, boolean facts) {
	    this.uri = uri;
	    this.prefix = prefix;
	    this.facts = facts;
	}
   }

   @ToString
   @EqualsAndHashCode
   public static class Validation{
	Integer pageSize;

	public Integer getPageSize() {
	    return pageSize;
	}

	public void setPageSize(Integer pageSize) {
	    this.pageSize = pageSize;
	}
   }
   /**
    *
    * Свойства тестового стенда
    */
   @ToString
   @EqualsAndHashCode
   public static class TestProperties{

	/**
	 * Both lists start empty, so their getters return an empty list instead of null when the test
	 * settings omit them.
	 */
	List<TestConfigTaxonomyProperty> taxonomies = new ArrayList<>();
	List<ImportExportTestItems> importExportTestData = new ArrayList<>();
	
	private String store;
	private InitStore initStore;

	public List<TestConfigTaxonomyProperty> getTaxonomies() {
	    return taxonomies;
	}

	public List<ImportExportTestItems> getImportExportTestData() {
	    return importExportTestData;
	}

	public String getStore() {
	    return store;
	}

	public InitStore getInitStore() {
	    return initStore;
	}

	public void setTaxonomies(List<TestConfigTaxonomyProperty> taxonomies) {
	    this.taxonomies = taxonomies;
	}

	public void setImportExportTestData(List<ImportExportTestItems> importExportTestData) {
	    this.importExportTestData = importExportTestData;
	}

	public void setStore(String store) {
	    this.store = store;
	}

	public void setInitStore(InitStore initStore) {
	    this.initStore = initStore;
	}
   }

   /* Данные для тестов импорта экспорта*/
   @Data
   public static class ImportExportTestItems{
	private String xbrlPath;
	private String csvPath;

	public String getXbrlPath() {
	    return xbrlPath;
	}

	public String getCsvPath() {
	    return csvPath;
	}

	public void setXbrlPath(String xbrlPath) {
	    this.xbrlPath = xbrlPath;
	}

	public void setCsvPath(String csvPath) {
	    this.csvPath = csvPath;
	}

   }


   /**
    *
    * Свойтсва теста, связанные с параметрами таксономии
    *
    */
   @Data
   public static class TestConfigTaxonomyProperty {

	private String taxonomy;
	private String version;

	/**
	 * Starts empty, so getXbrls returns an empty list rather than null when no files are listed
	 * for a taxonomy.
	 */
	private List<String> xbrls = new ArrayList<>();

	public String getTaxonomy() {
	    return taxonomy;
	}

	public String getVersion() {
	    return version;
	}

	public List<String> getXbrls() {
	    return xbrls;
	}

	public void setTaxonomy(String taxonomy) {
	    this.taxonomy = taxonomy;
	}

	public void setVersion(String version) {
	    this.version = version;
	}

	public void setXbrls(List<String> xbrls) {
	    this.xbrls = xbrls;
	}

   }

   /**
    * Настройки начального хранилища для тестов
    */
   @ToString
   @EqualsAndHashCode
   public static class InitStore {

	/**
	 * Bound from the nested report keys; it stays null when they are absent.
	 */
	private Report report;
	private String taxonomy;

	public Report getReport() {
	    return report;
	}

	public String getTaxonomy() {
	    return taxonomy;
	}

	public void setReport(Report report) {
	    this.report = report;
	}

	public void setTaxonomy(String taxonomy) {
	    this.taxonomy = taxonomy;
	}
   }

   @ToString
   @EqualsAndHashCode
   public static class Report {

	private String xbrl;
	private String csv;

	public String getXbrl() {
	    return xbrl;
	}

	public String getCsv() {
	    return csv;
	}

	public void setXbrl(String xbrl) {
	    this.xbrl = xbrl;
	}

	public void setCsv(String csv) {
	    this.csv = csv;
	}

   }
}
