package ru.ixravik.xbrl.converter.service.internal;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.converter.config.ConfigProperties;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.model_main.Taxonomy;
import ru.ixravik.xbrl.converter.repository_main.TaxonomyRepository;

/**
 * CRUD over taxonomy versions through TaxonomyRepository. Lookups that find nothing log the miss
 * and throw NotFoundException instead of returning null.
 */
@Service
public class TaxonomyCrudServiceImpl implements TaxonomyCrudService {
    private static final Logger log = LoggerFactory.getLogger(TaxonomyCrudServiceImpl.class);

    @Autowired
    private TaxonomyRepository taxonomyRepository;

    @Autowired
    private ConfigProperties configProperties;

    /**
     * Функция получения списка всех версий таксономии
     *
     * @return Список всех версий таксономии
     */
    @Override
    public List<Taxonomy> list() {
        // The cast assumes the repository hands back a List at runtime for findAll.
        return (List<Taxonomy>) taxonomyRepository.findAll();
    }

    @Override
    public List<Taxonomy> listActive() {
        return taxonomyRepository.findByActive(Boolean.TRUE);
    }


    /**
     * Функция получения данных по версии таксономии (здесь таксономия представлена в виде zip-пакета)
     *
     * @param id Идентификатор версии пакета
     * @return Объект версии таксономии
     * @throws NotFoundException Если версия таксономии для переданного идентификатора не найдена
     */
    @Override
    public Taxonomy find(Long id) throws NotFoundException {
        Taxonomy taxonomy = taxonomyRepository.findById(id).orElse(null);
        if (taxonomy == null) {
            log.error("Taxonomy not found with id " + id);
            throw new NotFoundException();
        }
        return taxonomy;
    }

    @Override
    public Taxonomy findByVersion(String taxonomyVersion) throws NotFoundException {
        // When several taxonomies share a package version, the most recently uploaded one is
        // returned.
        Taxonomy taxonomy = taxonomyRepository.findFirstByTaxonomyPackageVersionOrderByUploadTimeDesc(taxonomyVersion);
        if (taxonomy == null) {
            log.warn("Taxonomy version not found with version " + taxonomyVersion);
            throw new NotFoundException();
        }
        return taxonomy;
    }

    /**
     * Функция создания записи о версии таксономии
     *
     * @param taxonomy Данные новой версии таксономии (здесь таксономия представлена в виде zip-пакета)
     * @return Объект версии таксономии
     */
    @Override
    public Taxonomy create(Taxonomy taxonomy) {
        return taxonomyRepository.save(taxonomy);
    }

    /**
     * Функция обновления данных версии таксономии
     *
     * @param taxonomy Актуальные данные версии таксономии
     * @return Данных версии таксономии
     * @throws NotFoundException Если версия таксономии не найден
     */
    @Override
    public Taxonomy update(Taxonomy taxonomy) throws NotFoundException {
        // Если не выбрасывает исключение, то версия таксономии существует
        find(taxonomy.getId());
        // Сохраняем
        return taxonomyRepository.save(taxonomy);
    }

    /**
     * Функция удаления данных по версии таксономии
     *
     * @param id Идентификатор версии таксономии
     * @throws NotFoundException Если версия таксономии для переданного идентификатора не найдена
     */
    @Override
    public void delete(Long id) throws NotFoundException {
        // Если не выбрасывает исключение, то версия таксономии существует
        Taxonomy existingTaxonomy = find(id);
        // The entity loaded by find is deleted, so an unknown id fails with NotFoundException and
        // nothing is removed.
        taxonomyRepository.delete(existingTaxonomy);
    }

    @Override
    public Taxonomy findLastTaxonomy() throws NotFoundException {
        // Latest by upload time. An empty table gives NotFoundException, not null.
        Taxonomy taxonomy = taxonomyRepository.findFirstByOrderByUploadTimeDesc();
        if (taxonomy == null) {
            log.error("Last taxonomy not found");
            throw new NotFoundException();
        }
        return taxonomy;
    }
}
