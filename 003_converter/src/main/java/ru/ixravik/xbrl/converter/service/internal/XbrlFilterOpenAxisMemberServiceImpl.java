/*
 * Stores and looks up members of open dimension axes (FilterOpenAxisValue) through Spring Data
 * repositories, plus a raw SQL path for finding a member by axis and value. A lookup by dimension
 * runs findFilterOpenAxisValueByDimensionAndValue, which asks XbrlFilterOpenAxisService for the
 * axes with the dimension's system id and passes the first one on. getFirstFilterOpenAxisValue
 * then calls getFilterOpenAxisValueId, which runs the SQL to get a single member id, and find
 * loads that entity. The three lookup methods run under the "cacheTransactionManager" transaction
 * manager.
 */
package ru.ixravik.xbrl.converter.service.internal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterOpenAxis;
import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterOpenAxisValue;
import ru.ixravik.xbrl.converter.model.validation.Dimension;
import ru.ixravik.xbrl.converter.repository.FilterOpenAxisMemberRepository;
import ru.ixravik.xbrl.converter.repository.FilterOpenAxisValueRepository;

@Service
public class XbrlFilterOpenAxisMemberServiceImpl implements XbrlFilterOpenAxisMemberService {
    private final FilterOpenAxisMemberRepository filterOpenAxisMemberRepository;
    private final FilterOpenAxisValueRepository filterOpenAxisValueRepository;
    /**
     * Used only to resolve a dimension's system id into its FilterOpenAxis records.
     */
    private final XbrlFilterOpenAxisService xbrlFilterOpenAxisService;
    /**
     * Runs the direct SQL query for member ids, bypassing the repository.
     */
    private final NamedParameterJdbcTemplate jdbcTemplate;

    @Autowired
    public XbrlFilterOpenAxisMemberServiceImpl(
            FilterOpenAxisMemberRepository fIlterOpenAxisMemberRepository,
            FilterOpenAxisValueRepository filterOpenAxisValueRepository, XbrlFilterOpenAxisService xbrlFilterOpenAxisService, NamedParameterJdbcTemplate jdbcTemplate) {
        this.filterOpenAxisMemberRepository = fIlterOpenAxisMemberRepository;
        this.filterOpenAxisValueRepository = filterOpenAxisValueRepository;
        this.xbrlFilterOpenAxisService = xbrlFilterOpenAxisService;
        this.jdbcTemplate = jdbcTemplate;
    }


    /**
     * Обновляет значение участника открытого измерения
     *
     * @param filterOpenAxisValue - участник открытого измерения
     */
    @Override
    public FilterOpenAxisValue update(FilterOpenAxisValue filterOpenAxisValue) {
        return filterOpenAxisMemberRepository.save(filterOpenAxisValue);
    }

    /**
     * Поиск по идентификатору участника открытого измерения
     *
     * @param id - идентификатор участника открытого измерения
     * @return участник открытого измерения
     */
    @Override
    public FilterOpenAxisValue find(Long id) {
        return filterOpenAxisMemberRepository.findById(id).orElse(null);
    }

    @Override
    public List<FilterOpenAxisValue> findAll() {
        return filterOpenAxisMemberRepository.findAll();
    }

    /**
     * Поиск по фильтру и значению
     *
     * @param filterOpenAxis     - фильтр открытого измерения
     * @param filterOpenAxisValue - участник открытого измерения
     * @return участник открытого измерения
     */
    @Override
    public FilterOpenAxisValue findByFilterOpenAxisAndMember(FilterOpenAxis filterOpenAxis, FilterOpenAxisValue filterOpenAxisValue) {
        // A null member gives null without touching the repository.
        if (filterOpenAxisValue == null) {
            return null;
        }
        // Matches on the axis and the member's value only; the id of the passed member is ignored.
        return filterOpenAxisMemberRepository.findOneByFilterOpenAxisAndValue(filterOpenAxis, filterOpenAxisValue.getValue());
    }

    /**
     * Удаление участника открытого измерения
     *
     * @param memberId - идентификатор участника открытого измерения
     */
    @Override
    public void delete(Long memberId) {
        filterOpenAxisMemberRepository.deleteById(memberId);
    }

    /**
     * Обновление участника открытого измерения
     *
     * @param memberId - идентификатор участника открытого измерения
     * @param filterOpenAxisValue - обновлённые значения участника открытого измерения
     * @return обновлённый участник открытого измерения
     */
    @Override
    public FilterOpenAxisValue updateValues(Long memberId, FilterOpenAxisValue filterOpenAxisValue) {
        // Both arguments must be non-null; otherwise, or when no member has memberId, the result
        // is null.
        if (memberId != null && filterOpenAxisValue != null) {
            FilterOpenAxisValue filterOpenAxisValuePersist = find(memberId);
            if (filterOpenAxisValuePersist == null) {
                return null;
            }
            // Copies only the value onto the loaded instance; this method makes no save call
            // itself.
            filterOpenAxisValuePersist.setValue(filterOpenAxisValue.getValue());
            return filterOpenAxisValuePersist;
        }
        return null;
    }

    @Override
    public List<FilterOpenAxisValue> getFilterOpenAxisValuesByFilterOpenAxisAndValue(FilterOpenAxis filterOpenAxis, String value) {
        // Unlike findByFilterOpenAxisAndMember, this returns every matching row, so duplicate
        // values on one axis all appear in the list.
        return filterOpenAxisValueRepository.findByFilterOpenAxisAndValue(filterOpenAxis, value);
    }

    /**
     * Получает участника открытого фильтра по системному идентификатору и значению.
     * Возвращает первого найденного участника первого фильтра с таким системным идентификатором
     *
     * @param dimension - пара системный идентификатор и значение для поиска участника открытого измерения
     * @return опциональный участник открытого измерения
     */
    @Override
    @Transactional("cacheTransactionManager")
    public Optional<FilterOpenAxisValue> findFilterOpenAxisValueByDimensionAndValue(Dimension dimension) {
        List<FilterOpenAxis> filterOpenAxisList = xbrlFilterOpenAxisService.findFilterOpenAxisBySystemId(dimension.getDimension());
        // No axis with this system id means no member, so an empty Optional is returned.
        if (filterOpenAxisList.isEmpty()) {
            return Optional.empty();
        }
        // When several axes share the system id, only the first one in the repository's list is
        // searched; members of the others are never found here.
        FilterOpenAxis filterOpenAxis = filterOpenAxisList.get(0);
        return getFirstFilterOpenAxisValue(filterOpenAxis, dimension.getMember());
    }

    @Override
    @Transactional("cacheTransactionManager")
    public Optional<FilterOpenAxisValue> getFirstFilterOpenAxisValue(FilterOpenAxis filterOpenAxis, String value) {
        // A null id means the axis was missing, had no id, or has no member with this value.
        Long firstValueId = getFilterOpenAxisValueId(filterOpenAxis, value);
        if (firstValueId == null) {
            return Optional.empty();
        }
        // The id from the SQL query is turned back into a managed entity through find.
        return Optional.of(find(firstValueId));
    }

    @Override
    @Transactional("cacheTransactionManager")
    public Long getFilterOpenAxisValueId(FilterOpenAxis filterOpenAxis, String value) {
        // An axis not yet saved has no id, so there is nothing to query.
        if (filterOpenAxis == null || filterOpenAxis.getId() == null) {
            return null;
        }
        return getFilterOpenAxisValueId(filterOpenAxis.getId(), value);
    }

    private Long getFilterOpenAxisValueId(Long filterOpenAxisId, String name) {
        Map<String, Object> parametersMap = new HashMap<>();
        parametersMap.put("axisValue", name);
        parametersMap.put("filterOpenAxisId", filterOpenAxisId);
        // Binds the name as :axisValue and the axis id as :filterOpenAxisId, mapping each row to
        // its id column.
        List<Long> idList = jdbcTemplate.query("select v.id from FilterOpenAxisValue v where v.value1 = :axisValue and v.filterOpenAxis_id = :filterOpenAxisId", parametersMap, (rs, rowNum) -> rs.getLong("id"));
        if (CollectionUtils.isEmpty(idList)) {
            return null;
        }
        // The query has no ORDER BY, so when two rows match, which id comes first depends on the
        // database.
        return idList.iterator().next();
    }

}
