/*
 * Persists one string value under a string key.
 */
package ru.ixravik.xbrl.core.model.state;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Строковое значение состояния под строковым ключом.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
public class KeyValueStoreItem {

    /**
     * The key is the primary key, so each key maps to at most one row.
     */
    @Id
    private String key;

    /**
     * Stored as a large object, so the value has no column length limit.
     */
    @Lob
    private String value;
}
