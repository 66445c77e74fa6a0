/*
 * JPA repository for OpenAxisValidationRule entities with Long ids, adding a lookup by dimension
 * that yields an empty Optional when no rule matches.
 */
package ru.ixravik.xbrl.converter.repository;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model.OpenAxisValidationRule;

@Repository
public interface OpenAxisValidationRuleRepository extends JpaRepository<OpenAxisValidationRule, Long> {
    Optional<OpenAxisValidationRule> findByDimension(String dimension);
}
