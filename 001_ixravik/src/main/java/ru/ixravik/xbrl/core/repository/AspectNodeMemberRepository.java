/*
 * Spring Data repository for AspectNodeMember keyed by String; its finder is derived from the
 * method name and matches on both dimension and filterOpenAxisValue.
 */
package ru.ixravik.xbrl.core.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.tableLinkBase.AspectNodeMember;

@Repository
public interface AspectNodeMemberRepository extends JpaRepository<AspectNodeMember, String> {

    List<AspectNodeMember> findAllByDimensionAndFilterOpenAxisValue(String dimensionValue, String filterOpenAxisValue);
}
