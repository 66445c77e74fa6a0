/*
 * JPA repository for KeyValueStoreItem entities keyed by String, with only the inherited CRUD
 * operations.
 */
package ru.ixravik.xbrl.converter.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model.state.KeyValueStoreItem;

@Repository
public interface KeyValueStoreRepository extends JpaRepository<KeyValueStoreItem, String> {

}
