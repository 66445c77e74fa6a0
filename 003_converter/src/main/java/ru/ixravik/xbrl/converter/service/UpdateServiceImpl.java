/*
 * Keeps small pieces of application state as string parameters through ParameterService: the open
 * package's file path, an unsaved flag and the software version. The version is read from a ver
 * file under the working directory. recoveryPackage reopens the package whose path was last saved.
 */
package ru.ixravik.xbrl.converter.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model_main.Parameter;
import ru.ixravik.xbrl.converter.model_main.ParameterType;
import ru.ixravik.xbrl.converter.service.system.ParameterService;

@Service
public class UpdateServiceImpl implements UpdateService {
	private static final Logger log = LoggerFactory.getLogger(UpdateServiceImpl.class);

	@Override
	public void saveCurrentVersion() {	
        this.parameterService.saveParameter("SOFTWARE_VERSION", getCurrentVersion(), ParameterType.STRING);
	}
	
	@Override
	public void saveCurrentPackagePath(XbrlPackage xbrlPackage) {	
		// A null package is ignored. The stored path joins the package folder with its name plus
		// ".ank": for example, folder /data and name rep give /data/rep.ank.
		if (xbrlPackage != null) {
			this.parameterService.saveParameter("PACKAGE_PATH", FilenameUtils.concat(xbrlPackage.getPathForPackage(),xbrlPackage.getName()+".ank"), ParameterType.STRING);
		}
	}	
	
	@Override
	public void markUnsavedPackage(String str) {	
		this.parameterService.saveParameter("UNSAVED_STATE", str, ParameterType.STRING);
	}	
	
	@Override
	public boolean isUnsavedPackage() {	
		// A missing parameter counts as "false"; Boolean.parseBoolean returns true only for "true"
		// in any letter case, so any other stored text reads as not unsaved.
		String par = Optional.ofNullable(this.parameterService.getParameter("UNSAVED_STATE")).map(Parameter::getValue).orElse("false");
		return Boolean.parseBoolean(par); 	
	}	
	
	@Override
	public void deletePackagePath() {
		this.parameterService.deleteParameter("PACKAGE_PATH");
	}
		
	/**
	 * Returns null when no path is stored or when opening fails; the failure is only logged, so
	 * callers must handle null.
	 */
	@Override
	public XbrlPackage recoveryPackage() {
		XbrlPackage xbrlPackage = null;
		
		String path = Optional.ofNullable(this.parameterService.getParameter("PACKAGE_PATH")).map(Parameter::getValue).orElse(null);
		if (path != null) {
			try {
		        xbrlPackage = this.xbrlPackageService.open(path);
			}
		    catch (Exception e) {
		    	log.error("error when opening package",e);
		    }
		}
		return xbrlPackage;
	}		
	
	@Override
	public String getCurrentVersion() {
		String ver = "";

		// Looks first at user.dir/resources/app/ver and, only if that file is absent, at
		// user.dir/electronapp/electron/ver, returning the first line. If neither file exists the
		// result is an empty string; an empty file gives null.
		Path path = Paths.get(System.getProperty("user.dir"), "resources","app","ver");
		if (Files.exists(path)) {
			try (Stream<String> stream = Files.lines(path)) {
				ver = stream.findFirst().orElse(null);
			} catch (IOException e) {
				log.error("error reading version file",e);
			}
		}
		else {
			path = Paths.get(System.getProperty("user.dir"), "electronapp","electron","ver");
			if (Files.exists(path)) {
				try (Stream<String> stream = Files.lines(path)) {
					ver = stream.findFirst().orElse(null);
				} catch (IOException e) {
					log.error("error reading version file",e);
				}
			}
		}

		return ver;
	}
	
	private final ParameterService parameterService;
	private final XbrlPackageService xbrlPackageService;
	
	/**
	 * Both dependencies come through the constructor and are final.
	 */
	public UpdateServiceImpl(ParameterService parameterService,XbrlPackageService xbrlPackageService) {
		this.parameterService = parameterService;
		this.xbrlPackageService = xbrlPackageService;
	}	
}
