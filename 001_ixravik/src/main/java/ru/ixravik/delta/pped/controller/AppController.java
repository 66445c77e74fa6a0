package ru.ixravik.delta.pped.controller;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.pped.model.dto.PpedPropertiesDto;
import ru.ixravik.delta.pped.model.dto.Result;
import ru.ixravik.delta.pped.service.PropertiesService;

@RestController
@RequestMapping("")
public class AppController implements ApplicationContextAware {

    private ApplicationContext context;

    @Autowired
    private PropertiesService propertiesService;

    @GetMapping(value = "/ping")
    public Result getPing() {
        return new Result(0, "ping success");
    }

    @GetMapping("/plugin-pped/stop")
    public void shutdownContext() {
        ((ConfigurableApplicationContext) (this.context)).close();
    }

    @DeleteMapping("plugin-pped/delete-database-data")
    public ResponseEntity<Result> deleteDatabaseData() {
        return new ResponseEntity<>(new Result(0), HttpStatus.OK);
    }

    @GetMapping(value = "/settings")
    public PpedPropertiesDto settings() {
        return propertiesService.getPpedPropertiesDto();
    }

    @Override
    public void setApplicationContext(ApplicationContext ctx) {
        this.context = ctx;
    }

}
