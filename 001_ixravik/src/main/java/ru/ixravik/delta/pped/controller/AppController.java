/*
 * Exposes small administrative HTTP endpoints: a ping reply, a shutdown of the running Spring
 * application context, a wipe of stored data across seven repositories, and a read of the plugin's
 * property settings. Spring passes the context in through setApplicationContext, and the stop
 * endpoint later casts and closes it. The repositories and services are injected into fields, so
 * the controller owns no state apart from the stored context.
 */
package ru.ixravik.delta.pped.controller;

import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.repository.CrudRepository;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.pped.model.dto.PpedPropertiesDto;
import ru.ixravik.delta.pped.model.dto.Result;
import ru.ixravik.delta.pped.repository.DtoDeltaReestrRepository;
import ru.ixravik.delta.pped.repository.MetadataPackRepository;
import ru.ixravik.delta.pped.repository.UserPreferencesRepository;
import ru.ixravik.delta.pped.service.PropertiesService;
import ru.ixravik.xbrl.core.repository_main.ParameterRepository;
import ru.ixravik.xbrl.core.repository_main.ReportReestrRepository;
import ru.ixravik.xbrl.core.repository_main.TaxonomyRepository;
import ru.ixravik.xbrl.core.repository_main.TemplateRepository;
import ru.ixravik.xbrl.core.service.CacheManagementService;

@RestController
@RequestMapping("")
public class AppController implements ApplicationContextAware {

    /**
     * Filled in by Spring through the ApplicationContextAware callback. The stop endpoint casts it
     * to ConfigurableApplicationContext, so a context of any other kind would throw
     * ClassCastException there.
     */
    private ApplicationContext context;

    @Autowired
    private PropertiesService propertiesService;

    @Autowired
    private CacheManagementService cacheManagementService;

    @Autowired
    private TaxonomyRepository taxonomyRepository;
    @Autowired
    private TemplateRepository templateRepository;
    @Autowired
    private ParameterRepository parameterRepository;
    @Autowired
    private ReportReestrRepository reportReestrRepository;
    @Autowired
    private DtoDeltaReestrRepository dtoDeltaReestrRepository;
    @Autowired
    private MetadataPackRepository metadataPackRepository;
    @Autowired
    private UserPreferencesRepository userPreferencesRepository;

    @GetMapping(value = "/ping")
    public Result getPing() {
        // Code 0 goes with a text message here; the delete endpoint also returns code 0 on
        // success, but with no message.
        return new Result(0, "ping success");
    }

    /**
     * Closing the context from inside a request handler shuts down every bean of this application,
     * including the one serving the call. The method therefore returns nothing.
     */
    @GetMapping("/plugin-pped/stop")
    public void shutdownContext() {
        ((ConfigurableApplicationContext) (this.context)).close();
    }

    @DeleteMapping("plugin-pped/delete-database-data")
    public ResponseEntity<Result> deleteDatabaseData() {
        // The cache is cleared before the tables are emptied, so data cached from those tables is
        // dropped along with them.
        cacheManagementService.clearCache();
        // The explicit CrudRepository<?, ?> type argument lets repositories with different entity
        // types share one stream and one method reference. deleteAll runs in the listed order, and
        // an exception stops the stream, so repositories later in the list are then not cleared.
        Stream.<CrudRepository<?, ?>>of(taxonomyRepository, templateRepository, parameterRepository, reportReestrRepository,
                dtoDeltaReestrRepository, metadataPackRepository, userPreferencesRepository).forEach(CrudRepository::deleteAll);
        return new ResponseEntity<>(new Result(0), HttpStatus.OK);
    }

    @GetMapping(value = "/settings")
    public PpedPropertiesDto settings() {
        // Returns whatever DTO the service builds; the controller does not change it.
        return propertiesService.getPpedPropertiesDto();
    }

    @Override
    public void setApplicationContext(ApplicationContext ctx) {
        this.context = ctx;
    }

}
