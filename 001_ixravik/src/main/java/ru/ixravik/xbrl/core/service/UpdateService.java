package ru.ixravik.xbrl.core.service;

import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;

/**
 * Stores and restores the software version and the path of the last opened package.
 */
public interface UpdateService {

    /**
     * Сохранение пути к пакету версии программного обеспечения
     *
     * @param xbrlPackage открываемый пакет
     */
    void saveCurrentPackagePath(XbrlPackage xbrlPackage);

    /**
     * Сохранение версии программного обеспечения
     */
    void saveCurrentVersion();

    /**
     * Удаление пути к пакету версии программного обеспечения
     */
    void deletePackagePath();

    /**
     * Восстановление пакета версии программного обеспечения.
     *
     * @return восстановленный пакет
     */
    XbrlPackage recoveryPackage();

    /**
     * Version of the running application.
     */
    String getCurrentVersion();

}
