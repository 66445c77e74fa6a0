/*
 * Spring Data JPA repository for UserPreference entities, adding a derived lookup by name that
 * yields an empty Optional when no row matches.
 */
package ru.ixravik.delta.pped.repository;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.delta.pped.model.dto.UserPreference;

@Repository
public interface UserPreferencesRepository extends JpaRepository<UserPreference, Long> {

    Optional<UserPreference> findByName(String name);

}
