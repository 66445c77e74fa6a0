/*
 * Stores and reads strings by key through KeyValueStoreRepository, one KeyValueStoreItem per key;
 * NamespacesService keeps its namespace list here as JSON.
 */
package ru.ixravik.xbrl.core.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.core.model.state.KeyValueStoreItem;
import ru.ixravik.xbrl.core.repository.KeyValueStoreRepository;

@Service
public class KeyValueStoreService {
    private static final Logger log = LoggerFactory.getLogger(KeyValueStoreService.class);

    @Autowired
    private KeyValueStoreRepository keyValueStoreRepository;

    /**
     * The key is the id that getString passes to findById, so putting the same key again replaces
     * the stored value.
     */
    public void putString(String key, String value) {
        keyValueStoreRepository.save(new KeyValueStoreItem(key, value));
    }

    public String getString(String key) {
        // Null comes back both for a missing key and for an item stored with a null value.
        KeyValueStoreItem item = keyValueStoreRepository.findById(key).orElse(null);
        if (item != null) {
            return item.getValue();
        } else {
            return null;
        }
    }

}
