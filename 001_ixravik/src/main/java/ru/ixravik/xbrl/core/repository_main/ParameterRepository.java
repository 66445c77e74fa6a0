/*
 * JPA repository for Parameter entities keyed by Long, read or removed by their ParameterName.
 */
package ru.ixravik.xbrl.core.repository_main;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model_main.Parameter;
import ru.ixravik.xbrl.core.model_main.ParameterName;

@Repository
public interface ParameterRepository extends JpaRepository<Parameter, Long> {
    /**
     * Empty Optional when no parameter has the name.
     */
    Optional<Parameter> findByName(ParameterName name);

    void deleteByName(ParameterName name);
}
