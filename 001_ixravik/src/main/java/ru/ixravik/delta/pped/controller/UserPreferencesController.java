/*
 * Reads and writes user preferences under /user-preferences, either one at a time by name or as a
 * whole list. Each handler delegates to UserPreferencesService. The PUT endpoints answer a plain
 * "ok" once the service returns.
 */
package ru.ixravik.delta.pped.controller;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.pped.model.dto.UserPreference;
import ru.ixravik.delta.pped.service.UserPreferencesService;

@RestController
@RequestMapping("user-preferences")
public class UserPreferencesController {

    private static final Logger log = LoggerFactory.getLogger(UserPreferencesController.class);

    @Autowired
    UserPreferencesService preferencesService;

    /**
     * Получение настройки по названию
     */
    @GetMapping("/preference")
    public UserPreference getPreference(@RequestParam String name) {

        // The lookup is by name alone; the service decides what comes back when no preference has
        // that name.
        return preferencesService.getPreference(name);
    }

    /**
     * Обновление настройки
     */
    @PutMapping("/preference")
    public ResponseEntity<String> updatePreference(@RequestBody UserPreference preference) {

        // The whole preference object from the request body goes to the service; the controller
        // validates none of its fields.
        preferencesService.updatePreference(preference);

        return ResponseEntity.ok("ok");
    }

    /**
     * Получение списка настроек
     */
    @GetMapping("/preference-list")
    public List<UserPreference> getPreferenceList() {
        // The list is returned as the service produces it.
        return preferencesService.getPreferenceList();
    }

    /**
     * Смена списка настроек
     */
    @PutMapping("/preference-list")
    public ResponseEntity<String> updatePreferenceList(@RequestBody List<UserPreference> list) {

        // The list goes to the service in a single call. An empty list is passed through
        // unchanged, and the service's own logic determines the effect.
        preferencesService.updatePreferenceList(list);

        return ResponseEntity.ok("ok");
    }

}
