/*
 * Keeps the path of the last opened package and the software version as stored parameters, and
 * reopens that package on request. The saved path is the package directory joined with the package
 * name plus the configured extension, and recoveryPackage opens that path again. The version comes
 * from application properties.
 */
package ru.ixravik.xbrl.core.service;

import java.util.Optional;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.pped.config.ApplicationProperties;
import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model_main.Parameter;
import ru.ixravik.xbrl.core.model_main.ParameterName;
import ru.ixravik.xbrl.core.model_main.ParameterType;
import ru.ixravik.xbrl.core.service.system.ParameterService;

@Service
public class UpdateServiceImpl implements UpdateService {

    private static final Logger log = LoggerFactory.getLogger(UpdateServiceImpl.class);

    @Autowired
    private PpedProperties ppedProperties;
    private final ParameterService parameterService;
    private final XbrlPackageService xbrlPackageService;
    @Autowired
    private ApplicationProperties applicationProperties;

    /**
     * Сохранение версии программного обеспечения
     */
    @Override
    public void saveCurrentVersion() {
        parameterService.saveParameter(ParameterName.SOFTWARE_VERSION, getCurrentVersion(), ParameterType.STRING);
    }

    /**
     * Сохранение пути к пакету версии программного обеспечения
     *
     * @param xbrlPackage открываемый пакет
     */
    @Override
    public void saveCurrentPackagePath(XbrlPackage xbrlPackage) {
        // A null package is ignored, leaving any previous path in place.
        if (xbrlPackage != null) {
            parameterService.saveParameter(
                    ParameterName.PACKAGE_PATH,
                    FilenameUtils.concat(xbrlPackage.getPathForPackage(), xbrlPackage.getName() + ppedProperties.getPackageExtension()),
                    ParameterType.STRING
            );
        }
    }

    /**
     * Удаление пути к пакету версии программного обеспечения
     */
    @Override
    public void deletePackagePath() {
        parameterService.deleteParameter(ParameterName.PACKAGE_PATH);
    }

    /**
     * Восстановление пакета версии программного обеспечения.
     *
     * @return восстановленный пакет
     */
    @Override
    public XbrlPackage recoveryPackage() {
        XbrlPackage xbrlPackage = null;
        // A missing parameter and a parameter without a value both give a null path, and then
        // nothing is opened.
        String path = Optional.ofNullable(parameterService.getParameter(ParameterName.PACKAGE_PATH))
                .map(Parameter::getValue)
                .orElse(null);

        if (path != null) {
            try {
                // Errors while opening are logged and swallowed, so the caller gets null, as when
                // no path is stored.
                xbrlPackage = xbrlPackageService.open(path);
            } catch (Exception e) {
                log.error("error when opening package", e);
            }
        }
        return xbrlPackage;
    }

    @Override
    public String getCurrentVersion() {
        return applicationProperties.getVersion();
    }

    /**
     * All four dependencies are set here, including the two fields also marked for field
     * injection, so the service works when built directly.
     */
    public UpdateServiceImpl(
            final PpedProperties ppedProperties,
            final ParameterService parameterService,
            final XbrlPackageService xbrlPackageService,
            final ApplicationProperties applicationProperties
    ) {
        this.ppedProperties = ppedProperties;
        this.parameterService = parameterService;
        this.xbrlPackageService = xbrlPackageService;
        this.applicationProperties = applicationProperties;
    }
}
