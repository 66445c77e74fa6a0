/*
 * Spring Data repository for OpenAxisValidationRule; findByDimension gives an empty Optional when
 * no rule has that dimension.
 */
package ru.ixravik.xbrl.core.repository;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.OpenAxisValidationRule;

@Repository
public interface OpenAxisValidationRuleRepository extends JpaRepository<OpenAxisValidationRule, Long> {

    Optional<OpenAxisValidationRule> findByDimension(String dimension);
}
