/*
 * Static helpers for reading and writing zip packages: finding entries by base name or extension,
 * extracting one entry to a file, a stream or a string, writing a single-entry text archive, and
 * building AES-encrypted packages through zip4j. Each read opens the archive with ZipInputStream
 * and scans entries one by one until a name matches, so every lookup reads the archive again from
 * its start. The public lookup and text methods first decode entry names as UTF-8. When
 * ZipInputStream rejects a name with IllegalArgumentException, they repeat the whole scan with
 * CP866. unmarshalObjectFromZip chains findEntry and extractTextFileContent, passing the stored
 * name found by the first to the exact-match extraction of the second.
 */
package ru.ixravik.xbrl.core.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXB;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.ixravik.xbrl.core.controller.import_export.ExportTemplateStruct;
import ru.ixravik.xbrl.core.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.core.exception.ZipExtractFileException;

public class ZipUtils {

	/**
	 * Every catch block except the one in unmarshalObjectFromZip writes the full stack trace here
	 * at warn level before rethrowing.
	 */
	private static final Logger log = LoggerFactory.getLogger(ZipUtils.class);

	/**
	 * The charset only controls how ZipInputStream decodes entry names, so the CP866 retry helps
	 * archives whose names were stored in that DOS code page; the entry content is turned into
	 * text by StreamUtils in both attempts. An IllegalArgumentException thrown by the CP866
	 * attempt is not caught and reaches the caller.
	 */
	public static String extractTextFileContent(String zipArchiveFullPath, String zipEntryPath) throws ZipExtractFileException{
		String content;
    	try {
    		content = extractTextFileContent(zipArchiveFullPath, zipEntryPath, "UTF-8");
    	} catch (IllegalArgumentException e) {
    		log.warn("Error extract archive in UTF-8, try to use CP866");
    		content = extractTextFileContent(zipArchiveFullPath, zipEntryPath, "CP866");
    	}
    	return content;
	}
	
	// Нормализовать путь для сравнения. Мы не будем зависеть от того, в виндовом стиле записан путь или в линуксовом, всегда замен. на линуксовый
	private static String normalizePath (String path) {
		// Example: "data\\report.xml" becomes "data/report.xml", so both spellings compare equal.
		// Only the three-argument extractFile uses this; the other lookups compare names as
		// stored.
		return path.replace('\\', '/');
	}
	
	/**
	 * Extract specified file from zip-archive to specified name
	 * 
	 * @param zipArchiveFullPath
	 * @param zipEntryPath
	 * @param destFileFullPath
	 * @throws ZipExtractFileException 
	 */
	public static void extractFile(String zipArchiveFullPath, String zipEntryPath, String destFileFullPath) throws ZipExtractFileException {
		try (
				FileInputStream fileInputStream = new FileInputStream(zipArchiveFullPath);
				ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
			) {
			
			// The loop stops at the first entry whose normalized name matches, which leaves the
			// stream positioned at that entry's data; if nothing matches, zipEntry ends as null.
			ZipEntry zipEntry = zipInputStream.getNextEntry();
			while (zipEntry != null) {
				// найти по имени файла в zip-архиве
				if (normalizePath(zipEntry.getName()).equals(normalizePath(zipEntryPath))) {
					break;
				}
				zipEntry = zipInputStream.getNextEntry();
			}
			
			if (zipEntry == null) {
				throw new IOException("Entry not found in archive: " + zipEntryPath);
			}
			
			File destFile = new File(destFileFullPath);
			File parentFile = destFile.getParentFile();
			
			// mkdirs returns false both when it fails and when the directory already exists, so
			// isDirectory tells the two apart and only a real failure aborts.
			if (!parentFile.mkdirs() && !parentFile.isDirectory()) {
				throw new IOException("Destination directory cannot be created: " + parentFile); 
			}
			
			try (FileOutputStream fileOutputStream = new FileOutputStream(destFile)) {
				// copyLarge reads until the end of the current entry, not the end of the archive,
				// so only this entry's bytes are written; an existing destination file is
				// overwritten.
				IOUtils.copyLarge(zipInputStream, fileOutputStream);
			}
			
			zipInputStream.close();
			fileInputStream.close();
			
			// After the copy, the creation and last-modified times are set to the entry's
			// timestamp; null for last access leaves that time unchanged.
			BasicFileAttributeView attr = Files.getFileAttributeView(destFile.toPath(), BasicFileAttributeView.class);
			FileTime time = FileTime.fromMillis(zipEntry.getTime());
			attr.setTimes(time, null, time);
			
		} catch (FileNotFoundException e) {
			log.warn(ExceptionUtils.getStackTrace(e));
			throw new ZipExtractFileException();
		} catch (IOException e) {
			log.warn(ExceptionUtils.getStackTrace(e));
			throw new ZipExtractFileException();
		}
	}
	
    /**
     * Returns the ZipInputStream positioned at the named entry's data, and reads end at that
     * entry's boundary. Unlike the three-argument overload, the name must match exactly,
     * separators included, and entry names are decoded with ZipInputStream's default UTF-8.
     */
    public static InputStream extractFile(String zipArchiveFullPath, String zipEntryPath) throws ZipExtractFileException {
        FileInputStream fileInputStream = null;
        try {
			fileInputStream = new FileInputStream(zipArchiveFullPath);
			// the returned stream stays open; the caller is responsible for closing it
			ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
        	
			ZipEntry zipEntry = zipInputStream.getNextEntry();
			while (zipEntry != null) {
				// найти по имени файла в zip-архиве
				if (zipEntry.getName().equals(zipEntryPath)) {
					break;
				}
				zipEntry = zipInputStream.getNextEntry();
			}
			
			if (zipEntry == null) {
				throw new IOException("Entry not found in archive: " + zipEntryPath);
			}
			
			return zipInputStream;
			
		} catch (FileNotFoundException e) {
			log.warn(ExceptionUtils.getStackTrace(e));
			throw new ZipExtractFileException();
		} catch (IOException e) {
			// No stream is handed back on this path, so the archive is released here; in the
			// FileNotFoundException branch fileInputStream is still null and there is nothing to
			// close.
			IOUtils.closeQuietly(fileInputStream);
			log.warn(ExceptionUtils.getStackTrace(e));
			throw new ZipExtractFileException();
		}
    }

    /**
     * Returns the full stored name of the first entry whose base name equals fileName, or null
     * when none does; for example "c.xml" matches the entry "a/b/c.xml" and yields "a/b/c.xml".
     */
    public static String findEntry(String zipArchiveFullPath, String fileName) throws ZipExtractFileException {
    	String entry;
    	try {
    		entry = findEntry(zipArchiveFullPath, fileName, "UTF8");
    	} catch (IllegalArgumentException e) {
    		log.warn("Error reading archive in UTF-8, try to use CP866");
    		entry = findEntry(zipArchiveFullPath, fileName, "CP866");
    	}
    	return entry;
    }

    /**
     * Works like findEntry but tests the base name with endsWith, so ".xsd" matches
     * "a/schema.xsd"; the first match wins and null means no entry matched.
     */
    public static String findEntryByExtension(String zipArchiveFullPath, String extention) throws ZipExtractFileException{
    	String entry;
    	try {
    		entry = findEntryByExtension(zipArchiveFullPath, extention, "UTF8");
    	} catch (IllegalArgumentException e) {
    		log.warn("Error reading archive in UTF-8, try to use CP866");
    		entry = findEntryByExtension(zipArchiveFullPath, extention, "CP866");
    	}
    	return entry;
    }

    /**
     * FileOutputStream replaces any existing file, so the archive ends up holding this single
     * entry. The content uses the platform default charset; errors are thrown as ZipException.
     */
    public static void addTextFileToArchive(String archiveFileName, String fileName, String fileContent) throws ZipException {
    	try (
				FileOutputStream fileOutputStream = new FileOutputStream(archiveFileName);
				ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream)
			){
    		ZipEntry e = new ZipEntry(fileName);
    		zipOutputStream.putNextEntry(e);
    		zipOutputStream.write(fileContent.getBytes());
    		zipOutputStream.closeEntry();
		} catch (FileNotFoundException e) {
			log.warn(ExceptionUtils.getStackTrace(e));
			throw new ZipException(e);
		} catch (IOException e) {
			log.warn(ExceptionUtils.getStackTrace(e));
			throw new ZipException(e);
		}
    }
    
	/**
	 * Get zip-archive extention depending on xbrl package mode
	 */
	public static String getPackageExtension (boolean isInternalPackage) {
		String extension;
		if (isInternalPackage) { 
    		extension = ".prt";
    	} else {
    		extension = ".zip";
    	}
		return extension;
	}
	
	/**
	 * Create zip archive and protect it with specified password
	 */
	public static void createZipWithPassword(ExportTemplateStruct exportTemplateStruct, ArrayList<File> filesToZip, String password, boolean isInternalPackage) throws ZipException, FileAlreadyExistsException {
		
		// TemplateUtils builds the target path from the struct's directory, the struct itself and
		// the package mode.
		String filePath = TemplateUtils.getPackageFilePath(exportTemplateStruct.getPath(), exportTemplateStruct, isInternalPackage);
		
		// Checking allow overwrite
		File file = new File(filePath);
		// An existing file is refused unless the struct allows overwriting. When overwriting is
		// allowed, the file is deleted first so that zip4j builds a new archive instead of adding
		// entries to the old one.
		if (file.exists() && !exportTemplateStruct.getAllowOverwriteFile()) {
			throw new FileAlreadyExistsException();
		}
		if (file.exists() && !file.delete()) {
			throw new ZipException("Existing package file cannot be replaced: " + filePath);
		}

		ZipFile zipFile = new ZipFile(filePath);
 		// The password is applied exactly as given here, whereas getZipParametersToAddStreams
 		// applies the Base64 form of its password.
 		zipFile.addFiles(filesToZip, getZipParametersToAddFiles(password));
	}
	
	/**
	 * Get default public zip parametes to encrypt file inside archive
	 */
	public static ZipParameters getZipParametersToAddStreams(String password, String fileName) {
		// The archive password becomes the Base64 encoding of the given one, so opening such an
		// entry needs the encoded form; decodePassword reverses it.
		ZipParameters params = getZipParametersToAddFiles(encodePassword(password));
		// Stream sources carry no file name, so zip4j is told the data comes from an external
		// stream and the entry name is set explicitly.
		params.setSourceExternalStream(true);
		params.setFileNameInZip(fileName);
		return params;
	}
	
	/**
	 * Decode archive password
	 */
	public static String decodePassword(String encodedPassword) {
		// Encoding and decoding both use the platform default charset for the bytes, so a password
		// round-trips only when both run with the same default; for example "abc" encodes to
		// "YWJj" and decodes back to "abc".
		return new String(Base64.getDecoder().decode(encodedPassword));
	}
	
	/**
	 * Encode archive password
	 */
	public static String encodePassword (String password) {
		return Base64.getEncoder().encodeToString(password.getBytes()); 
	}
	
	/**
	 * An entry name that cannot be decoded makes getNextEntry throw IllegalArgumentException. It
	 * is not caught here, so the public overload can retry with another charset.
	 */
	private static String extractTextFileContent(String zipArchiveFullPath, String zipEntryPath, String charsetString) throws ZipExtractFileException {
        Charset charset = Charset.forName(charsetString);
        try (
			FileInputStream fileInputStream = new FileInputStream(zipArchiveFullPath);
			ZipInputStream zipInputStream = new ZipInputStream(fileInputStream, charset);
		) {
			
			ZipEntry zipEntry = zipInputStream.getNextEntry();
			while (zipEntry != null) {
				// найти по имени файла в zip-архиве
				if (zipEntry.getName().equals(zipEntryPath)) {
					break;
				}
				zipEntry = zipInputStream.getNextEntry();
			}
				
			// Reading after a match returns only that entry's content, because ZipInputStream
			// reports end of data at the entry boundary.
			String res = StreamUtils.extractTextFromInputStream(zipInputStream);

			zipInputStream.close();
			fileInputStream.close();

			return res;
		} catch (FileNotFoundException e) {
			log.warn(ExceptionUtils.getStackTrace(e));
			throw new ZipExtractFileException();
		} catch (IOException e) {
			log.warn(ExceptionUtils.getStackTrace(e));
			throw new ZipExtractFileException();
		}
	}
	
    private static String findEntryByExtension(String zipArchiveFullPath, String extention, String charsetString) throws ZipExtractFileException {
        Charset charset = Charset.forName(charsetString);
        // result stays null unless an entry matches, and that null is what the caller receives for
        // "not found".
        String result = null;
        try {
        	try (
        		FileInputStream fileInputStream = new FileInputStream(zipArchiveFullPath);
        		ZipInputStream zipInputStream = new ZipInputStream(fileInputStream, charset);
        		){
        	
	        	ZipEntry zipEntry = zipInputStream.getNextEntry();
	        	while (zipEntry != null) {
				   // Нам нужно найти файл с нужным расширением
	        	   String entryFileName = FilenameUtils.getName(zipEntry.getName());
	        	   if (entryFileName.endsWith(extention)) {
	        		   result = zipEntry.getName();
	        		   break;
	        	   }
	        	   zipEntry = zipInputStream.getNextEntry();
	        	}
                
				zipInputStream.close();
				fileInputStream.close();
        	
			}
        	return result;
		} catch (FileNotFoundException e) {
			log.warn(ExceptionUtils.getStackTrace(e));
			throw new ZipExtractFileException();
		} catch (IOException e) {
			log.warn(ExceptionUtils.getStackTrace(e));
			throw new ZipExtractFileException();
		}
    }    
	
    private static String findEntry(String zipArchiveFullPath, String fileName, String charsetString) throws ZipExtractFileException {
        Charset charset = Charset.forName(charsetString);
        String result = null;
        
        try {
        	try (
        		FileInputStream fileInputStream = new FileInputStream(zipArchiveFullPath);
        		ZipInputStream zipInputStream = new ZipInputStream(fileInputStream, charset);
        		){
        	
	        	ZipEntry zipEntry = zipInputStream.getNextEntry();
	        	while (zipEntry != null) {
				   // Нам нужно найти файл с именем fileName
	        	   String entryFileName = FilenameUtils.getName(zipEntry.getName());
	        	   if (entryFileName.equals(fileName)) {
	        		   result = zipEntry.getName();
	        		   break;
	        	   }
	        	   zipEntry = zipInputStream.getNextEntry();
	        	}
                
				zipInputStream.close();
				fileInputStream.close();
        	
			}
        	return result;
		} catch (FileNotFoundException e) {
			log.warn(ExceptionUtils.getStackTrace(e));
			throw new ZipExtractFileException();
		} catch (IOException e) {
			log.warn(ExceptionUtils.getStackTrace(e));
			throw new ZipExtractFileException();
		}

    }    
    
	/**
	 * Both archive-building paths share this setup: deflate at normal level, AES encryption with a
	 * 128-bit key, and the password applied unchanged.
	 */
	private static ZipParameters getZipParametersToAddFiles(String password) {
		ZipParameters params = new ZipParameters();
		// set compression method to deflate compression
		params.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);		
	    // Set the compression level. This value has to be in between 0 to 9
		params.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);		
	    // Enable encryption
	    params.setEncryptFiles(true);
	    // Set the encryption method to AES Zip Encryption
	    params.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
	    // AES Key Strength 
	    params.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_128);
	    params.setPassword(password);
	    
	    return params;
	}
	

	/**
	 * unmarshal of xml file from zip archive to java object of given class
	 */
	public static <T> T unmarshalObjectFromZip(String zipPath, String objectFileName, Class<T> objectClass) {
		String xmlContent = "";
		try {
			// findEntry matches by base name and returns the full stored name, which the
			// exact-match text extraction below requires.
			String innerName = findEntry(zipPath, objectFileName);
			if (innerName==null) return null;
		    xmlContent = extractTextFileContent(zipPath, innerName);
		    // A missing entry or empty text yields null rather than an exception.
		    if (xmlContent == null || StringUtils.isEmpty(xmlContent)) return null;
		    
		    // The decoded text is re-encoded as UTF-8 bytes for the parser.
		    ByteArrayInputStream is = new ByteArrayInputStream(xmlContent.getBytes(StandardCharsets.UTF_8));
		    // parser with external entities disabled
		    SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		    parserFactory.setNamespaceAware(true);
		    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    // JAXB parses through this configured reader, so the disabled external general
		    // entities, parameter entities and external DTD loading apply to the unmarshal.
		    SAXSource source = new SAXSource(parserFactory.newSAXParser().getXMLReader(), new InputSource(is));
            T res = JAXB.unmarshal(source, objectClass);
            is.close();
		    return res;
		} catch (ZipExtractFileException | IOException | ParserConfigurationException | SAXException e) {
			// Any checked failure from lookup, extraction or parser setup becomes a null result,
			// and nothing is logged.
			return null;
		}
	}	

	/**
	 * The class holds only static members, and the private constructor prevents instances.
	 */
	private ZipUtils() {
		super();
	}
	
}
