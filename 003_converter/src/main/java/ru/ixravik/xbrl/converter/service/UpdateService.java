/*
 * Declares operations to record, read and clear the current package path, an unsaved-changes flag
 * and the software version.
 */
package ru.ixravik.xbrl.converter.service;

import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;

public interface UpdateService {		
	public void saveCurrentPackagePath(XbrlPackage xbrlPackage);
	
	public void saveCurrentVersion();
	
	public void deletePackagePath();
		
	public XbrlPackage recoveryPackage();
	
	public String getCurrentVersion();	
	
	public void markUnsavedPackage(String str);
	
	public boolean isUnsavedPackage();
}
