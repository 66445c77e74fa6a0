/*
 * Spring Data JPA repository for DtoDeltaReestr entities with Integer ids, adding an existence
 * check and deletion by file name.
 */
package ru.ixravik.delta.pped.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.delta.pped.model.dto.DtoDeltaReestr;

@Repository
public interface DtoDeltaReestrRepository extends JpaRepository<DtoDeltaReestr, Integer> {

    /**
     * Matches the file name ignoring case and returns how many rows were removed, zero when none
     * match.
     */
    @Modifying
    @Transactional
    long deleteByFileNameEqualsAllIgnoreCase(String fileName);

    boolean existsByFileName(String fileName);

}
