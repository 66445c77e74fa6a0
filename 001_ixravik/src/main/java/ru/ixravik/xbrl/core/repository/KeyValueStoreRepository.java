/*
 * Spring Data repository for KeyValueStoreItem keyed by a String, with inherited methods only.
 */
package ru.ixravik.xbrl.core.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.state.KeyValueStoreItem;

@Repository
public interface KeyValueStoreRepository extends JpaRepository<KeyValueStoreItem, String> {
}
