/*
 * Contract for packing application logs into a zip archive placed in a given directory.
 */
package ru.ixravik.xbrl.core.service;

public interface SystemService {

    void archiveLogs(String localFilePath);

}
