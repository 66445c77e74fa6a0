/*
 * Spring Data JPA repository for AspectNodeMember entities keyed by String; the finder's query is
 * derived from its name and matches both dimension and filterOpenAxisValue.
 */
package ru.ixravik.xbrl.converter.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model.tableLinkBase.AspectNodeMember;

@Repository
public interface AspectNodeMemberRepository extends JpaRepository<AspectNodeMember, String> {

    List<AspectNodeMember> findAllByDimensionAndFilterOpenAxisValue(String dimension, String filterOpenAxisValue);

}
