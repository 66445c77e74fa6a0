package ru.ixravik.xbrl.converter.service.internal;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterOpenAxis;
import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterOpenAxisValue;
import ru.ixravik.xbrl.converter.repository.FilterOpenAxisRepository;
import ru.ixravik.xbrl.converter.repository.FilterOpenAxisValueRepository;

/**
 * Сервис для работы с открытыми фильтрами измерения
 */
@Service
public class XbrlFilterOpenAxisServiceImpl implements XbrlFilterOpenAxisService {

    private final FilterOpenAxisRepository filterOpenAxisRepository;
    private final FilterOpenAxisValueRepository filterOpenAxisValueRepository;

    @Autowired
    public XbrlFilterOpenAxisServiceImpl(FilterOpenAxisRepository filterOpenAxisRepository, FilterOpenAxisValueRepository filterOpenAxisValueRepository) {
        this.filterOpenAxisRepository = filterOpenAxisRepository;
        this.filterOpenAxisValueRepository = filterOpenAxisValueRepository;
    }

    /**
     * Поиск открытого фильтра измерения по системному идентификатору в XBRL
     *
     * @param systemId - системный идентификатор в XBRL
     * @return открытый фильтр измерение в системе
     */
    @Override
    public List<FilterOpenAxis> findFilterOpenAxisBySystemId(String systemId) {
        // Several axes may share one system id. The list can be empty, and callers in this service
        // take only the first element.
        return filterOpenAxisRepository.findAllBySystemId(systemId);
    }

    @Override
    public FilterOpenAxis update(FilterOpenAxis filterOpenAxis) {
        return filterOpenAxisRepository.save(filterOpenAxis);
    }

    @Override
    public FilterOpenAxis find(Long axisId) {
        // Returns null when the id is unknown.
        return filterOpenAxisRepository.findById(axisId).orElse(null);
    }

    @Override
    public List<FilterOpenAxis> findAll() {
        return filterOpenAxisRepository.findAll();
    }

    /**
     * Поиск списка участников открытого фильтра измерения по системному идентификатору в XBRL
     *
     * @param systemId - системный идентификатор в XBRL
     * @return список участников открытого фильтра измерение в системе
     */
    @Override
    public List<FilterOpenAxisValue> getFilterOpenAxisValues(String systemId) {
        List<FilterOpenAxis> filterOpenAxisList = findFilterOpenAxisBySystemId(systemId);
        if (!filterOpenAxisList.isEmpty()) {
            // Only the first matching axis is used. Its member list is returned directly from the
            // entity.
            FilterOpenAxis filterOpenAxis = filterOpenAxisList.get(0);
            List<FilterOpenAxisValue> values = filterOpenAxis.getAxisMemberList();
            return values;
        }
        // No axis with this system id gives a new empty list, never null.
        return new ArrayList<>();
    }

    /**
     * Поиск участника открытого фильтра измерения по ID
     *
     * @param filterOpenAxisValueId - идентификатор участника открытого фильтра измерения
     * @return участник открытого фильтра измерения
     */
    @Override
    public FilterOpenAxisValue getFilterOpenAxisValue(Long filterOpenAxisValueId) {
        // Returns null when the id is unknown.
        return filterOpenAxisValueRepository.findById(filterOpenAxisValueId).orElse(null);
    }

    /**
     * Подсчитывает количество открытых фильтров измерения, системный идентификатор в XBRL у которых совпадает с переданным
     *
     * @param systemId - системный идентификатор в XBRL
     * @return количество открытых фильтров измерения, у которых системный идентификатор в XBRL совпадает с переданным
     */
    @Override
    public Long countAllBySystemId(String systemId) {
        // A count above one means several axes share the system id, while the lookups here use
        // only the first of them.
        return filterOpenAxisRepository.countAllBySystemId(systemId);
    }
}
