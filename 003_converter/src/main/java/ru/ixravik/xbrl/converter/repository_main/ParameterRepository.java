/*
 * Spring Data repository for Parameter entities looked up by name. findByName gives an empty
 * Optional when no parameter has that name.
 */
package ru.ixravik.xbrl.converter.repository_main;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model_main.Parameter;

@Repository
public interface ParameterRepository extends JpaRepository<Parameter, Long> {

    Optional<Parameter> findByName(String name);

    void deleteByName(String preRRDB);

}
