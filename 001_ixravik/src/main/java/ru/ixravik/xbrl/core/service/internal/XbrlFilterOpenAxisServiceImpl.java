/*
 * Spring service that reads and saves filter open axis records and their values through two Spring
 * Data repositories, which are injected by the constructor. Axes are looked up by system id, by
 * id, or all at once. Values come either from the first axis that matches a system id or directly
 * by value id. Lookups by id return null rather than throwing when nothing matches.
 */
package ru.ixravik.xbrl.core.service.internal;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxis;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxisValue;
import ru.ixravik.xbrl.core.repository.FilterOpenAxisRepository;
import ru.ixravik.xbrl.core.repository.FilterOpenAxisValueRepository;

@Service
public class XbrlFilterOpenAxisServiceImpl implements XbrlFilterOpenAxisService {

    private final FilterOpenAxisRepository filterOpenAxisRepository;

    private final FilterOpenAxisValueRepository filterOpenAxisValueRepository;

    @Autowired
    public XbrlFilterOpenAxisServiceImpl(FilterOpenAxisRepository filterOpenAxisRepository, FilterOpenAxisValueRepository filterOpenAxisValueRepository) {
        this.filterOpenAxisRepository = filterOpenAxisRepository;
        this.filterOpenAxisValueRepository = filterOpenAxisValueRepository;
    }

    @Override
    public List<FilterOpenAxis> findFilterOpenAxisBySystemId(String systemId) {
        return filterOpenAxisRepository.findAllBySystemId(systemId);
    }

    @Override
    public FilterOpenAxis update(FilterOpenAxis filterOpenAxis) {
        // Spring Data save both inserts and updates. Callers should keep the returned instance,
        // since that is the persisted one.
        return filterOpenAxisRepository.save(filterOpenAxis);
    }

    @Override
    public FilterOpenAxis find(Long axisId) {
        // A missing id gives null here, unlike the package and report services, which throw
        // NotFoundException.
        return filterOpenAxisRepository.findById(axisId).orElse(null);
    }

    @Override
    public List<FilterOpenAxis> findAll() {
        return filterOpenAxisRepository.findAll();
    }

    @Override
    public List<FilterOpenAxisValue> getFilterOpenAxisValues(String systemId) {
        // Only the first axis in the repository's result order is used. When several axes share a
        // system id, the values of the others are not returned.
        List<FilterOpenAxis> filterOpenAxisList = findFilterOpenAxisBySystemId(systemId);
        if (!filterOpenAxisList.isEmpty()) {
            FilterOpenAxis filterOpenAxis = filterOpenAxisList.get(0);
            // The list is the axis's own member list as its getter gives it, not one built here.
            List<FilterOpenAxisValue> values = filterOpenAxis.getAxisMemberList();
            return values;
        }
        // A fresh empty list is returned when no axis matches, so callers never receive null from
        // this method.
        return new ArrayList<>();
    }

    @Override
    public FilterOpenAxisValue getFilterOpenAxisValue(Long filterOpenAxisValueId) {
        return filterOpenAxisValueRepository.findById(filterOpenAxisValueId).orElse(null);
    }

    @Override
    public Long countAllBySystemId(String systemId) {
        return filterOpenAxisRepository.countAllBySystemId(systemId);
    }
}
