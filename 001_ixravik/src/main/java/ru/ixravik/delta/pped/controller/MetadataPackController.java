/*
 * Provides create, read, update and delete for metadata packs, keyed by file name, under
 * /metadata-pack. Clients can read one pack, list all packs, create or update a pack with PUT, and
 * delete a pack. Each handler hands its arguments straight to MetadataPackService. The write
 * endpoints answer a plain "ok" once the service call returns.
 */
package ru.ixravik.delta.pped.controller;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.pped.model.dto.MetadataPack;
import ru.ixravik.delta.pped.service.MetadataPackService;

@RestController
@RequestMapping("metadata-pack")
public class MetadataPackController {

    private static final Logger log = LoggerFactory.getLogger(MetadataPackController.class);

    @Autowired
    MetadataPackService metadataPackService;

    /**
     * Получение метапакета по имени файла
     */
    @GetMapping("/item")
    public MetadataPack getMetadataPackByFileName(@RequestParam String fileName) {

        // The service decides what happens when no pack has this file name; the controller adds no
        // check.
        return metadataPackService.getByFileName(fileName);
    }

    /**
     * Получение списка метапакетов
     */
    @GetMapping("")
    public List<MetadataPack> getMetadataPackList() {

        // The list comes back exactly as the service returns it, with no paging or filtering here.
        return metadataPackService.getAll();
    }

    /**
     * Создание, обновление метапакета
     */
    @PutMapping("/item")
    public ResponseEntity<String> createOrUpdateMetadataPack(@RequestBody MetadataPack metadataPack) {

        // The same PUT serves both creation and update; the service chooses which one applies.
        metadataPackService.createOrUpdate(metadataPack);

        return ResponseEntity.ok("ok");
    }

    /**
     * Удаление метапакета по имени файла
     */
    @DeleteMapping("/item")
    public ResponseEntity<String> deleteMetadataPackByFileName(@RequestParam String fileName) {

        // The "ok" reply does not tell the client whether a pack with that name existed.
        metadataPackService.deleteByFileName(fileName);
        return ResponseEntity.ok("ok");
    }

}
