package ru.ixravik.xbrl.converter.service.internal;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.repository.XbrlPackageRepository;

/**
 * CRUD over XBRL packages. find and delete throw NotFoundException for unknown ids.
 */
@Service
public class XbrlPackageCrudServiceImpl implements XbrlPackageCrudService {
    private static final Logger log = LoggerFactory.getLogger(XbrlPackageCrudServiceImpl.class);

    @Autowired
    private XbrlPackageRepository xbrlPackageRepository;

    /**
     * Функция получения списка всех пакетов
     *
     * @return Список всех пакетов
     */
    @Override
    public List<XbrlPackage> list() {
        return xbrlPackageRepository.findAll();
    }

    /**
     * Функция получения данных по пакету
     *
     * @param id Идентификатор пакета
     * @return Объект пакета
     * @throws NotFoundException Если пакет для переданного идентификатора не найден
     */
    @Override
    public XbrlPackage find(Long id) throws NotFoundException {
        XbrlPackage xbrlPackage = xbrlPackageRepository.findById(id).orElse(null);
        if (xbrlPackage == null) {
            log.error("Package not found with id " + id);
            throw new NotFoundException();
        }
        return xbrlPackage;
    }

    /**
     * Функция создания записи о пакете
     *
     * @param xbrlPackage Данные нового пакета
     * @return Объект пакета
     */
    @Override
    public XbrlPackage create(XbrlPackage xbrlPackage) {
        return xbrlPackageRepository.save(xbrlPackage);
    }

    /**
     * Функция обновления данных пакета
     *
     * @param xbrlPackage Актуальные данные пакета
     * @return Объект обновленного пакета
     */
    @Override
    public XbrlPackage update(XbrlPackage xbrlPackage) throws NotFoundException {
        // Saves without looking the package up first, unlike delete. The declared
        // NotFoundException is not thrown here.
        return xbrlPackageRepository.save(xbrlPackage);
    }

    /**
     * Функция удаления данных по пакету
     *
     * @param id Идентификатор пакета
     * @throws NotFoundException Если пакет для переданного идентификатора не найден
     */
    @Override
    public void delete(Long id) throws NotFoundException {
        // Если не выбрасывает исключение, то пакет существует
        XbrlPackage existingXbrlPackage = find(id);
        xbrlPackageRepository.delete(existingXbrlPackage);
    }

    @Override
    public XbrlPackage findLastXbrlPackage() {
        // Latest package by upload time. Unlike find, an empty table gives null rather than an
        // exception.
        XbrlPackage xbrlPackage = xbrlPackageRepository.findFirstByOrderByUploadTimeDesc();
        if (xbrlPackage != null) {
            // Lazy associations are initialised before returning. This is skipped when no package
            // exists.
            xbrlPackage.initAllLazy();
        }
        return xbrlPackage;
    }

    @Override
    public void deleteAll() {
        // Removes every package in the repository.
        xbrlPackageRepository.deleteAll();
    }
}
