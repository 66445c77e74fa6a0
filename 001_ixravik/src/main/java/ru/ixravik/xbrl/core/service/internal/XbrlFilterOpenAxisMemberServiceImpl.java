/*
 * Spring service for FilterOpenAxisValue entries that mixes two repositories with a raw SQL query.
 * Plain CRUD and single lookups go through filterOpenAxisMemberRepository, list lookups go through
 * filterOpenAxisValueRepository. The first-value lookups first fetch only an id with SQL through
 * NamedParameterJdbcTemplate, then load the entity by that id. The Dimension lookup first resolves
 * the axis by system id through XbrlFilterOpenAxisService and then takes the same path.
 */
package ru.ixravik.xbrl.core.service.internal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxis;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxisValue;
import ru.ixravik.xbrl.core.model.validation.Dimension;
import ru.ixravik.xbrl.core.repository.FilterOpenAxisMemberRepository;
import ru.ixravik.xbrl.core.repository.FilterOpenAxisValueRepository;

@Service
public class XbrlFilterOpenAxisMemberServiceImpl implements XbrlFilterOpenAxisMemberService {

    /**
     * Serves save, load by id, delete and the single-result axis-and-value lookup.
     */
    private final FilterOpenAxisMemberRepository filterOpenAxisMemberRepository;
    /**
     * Serves only the list form of the axis-and-value lookup.
     */
    private final FilterOpenAxisValueRepository filterOpenAxisValueRepository;
    private final XbrlFilterOpenAxisService xbrlFilterOpenAxisService;
    /**
     * Runs the id-only query in the private getFilterOpenAxisValueId.
     */
    private final NamedParameterJdbcTemplate jdbcTemplate;

    @Autowired
    public XbrlFilterOpenAxisMemberServiceImpl(FilterOpenAxisMemberRepository fIlterOpenAxisMemberRepository, FilterOpenAxisValueRepository filterOpenAxisValueRepository,
                                               XbrlFilterOpenAxisService xbrlFilterOpenAxisService, NamedParameterJdbcTemplate jdbcTemplate) {
        this.filterOpenAxisMemberRepository = fIlterOpenAxisMemberRepository;
        this.filterOpenAxisValueRepository = filterOpenAxisValueRepository;
        this.xbrlFilterOpenAxisService = xbrlFilterOpenAxisService;
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public FilterOpenAxisValue update(FilterOpenAxisValue filterOpenAxisValue) {
        // Callers should keep the returned instance, since it is the one the repository saved.
        return filterOpenAxisMemberRepository.save(filterOpenAxisValue);
    }

    @Override
    public FilterOpenAxisValue find(Long id) {
        return filterOpenAxisMemberRepository.findById(id).orElse(null);
    }

    @Override
    public List<FilterOpenAxisValue> findAll() {
        return filterOpenAxisMemberRepository.findAll();
    }

    @Override
    public FilterOpenAxisValue findByFilterOpenAxisAndMember(FilterOpenAxis filterOpenAxis,
                                                             FilterOpenAxisValue filterOpenAxisValue) {
        // A null value object returns null without a query; a null axis is still passed to the
        // repository.
        if (filterOpenAxisValue == null) {
            return null;
        }
        return filterOpenAxisMemberRepository.findOneByFilterOpenAxisAndValue(filterOpenAxis, filterOpenAxisValue.getValue());
    }

    @Override
    public void delete(Long memberId) {
        filterOpenAxisMemberRepository.deleteById(memberId);
    }

    @Override
    public FilterOpenAxisValue updateValues(Long memberId, FilterOpenAxisValue filterOpenAxisValue) {
        // A null id or argument, or an id with no stored row, returns null. Only the value field
        // is copied onto the loaded entity, and that entity is returned.
        if (memberId == null || filterOpenAxisValue == null)
            return null;
        FilterOpenAxisValue filterOpenAxisValuePersist = find(memberId);
        if (filterOpenAxisValuePersist == null)
            return null;
        filterOpenAxisValuePersist.setValue(filterOpenAxisValue.getValue());
        return filterOpenAxisValuePersist;
    }

    @Override
    public List<FilterOpenAxisValue> getFilterOpenAxisValuesByFilterOpenAxisAndValue(
            FilterOpenAxis filterOpenAxis, String value) {
        // May return several entries, since nothing here limits the result to one per axis and
        // value.
        return filterOpenAxisValueRepository.findByFilterOpenAxisAndValue(filterOpenAxis, value);
    }

    @Override
    public Optional<FilterOpenAxisValue> findFilterOpenAxisValueByDimensionAndValue(Dimension dimension) {
        // The Dimension's dimension string is used as the axis system id; when several axes match,
        // only the first is used, and none gives an empty result.
        List<FilterOpenAxis> filterOpenAxisList = xbrlFilterOpenAxisService.findFilterOpenAxisBySystemId(dimension.getDimension());
        if (filterOpenAxisList.isEmpty()) return Optional.empty();
        FilterOpenAxis filterOpenAxis = filterOpenAxisList.get(0);
        return getFirstFilterOpenAxisValue(filterOpenAxis, dimension.getMember());
    }

    @Override
    @Transactional(value = "cacheTransactionManager")
    public Optional<FilterOpenAxisValue> getFirstFilterOpenAxisValue(FilterOpenAxis filterOpenAxis, String value) {
        // Two steps: the SQL query finds the id, then find loads the entity through the
        // repository, so the result is a full entity rather than just the id.
        Long firstValueId = getFilterOpenAxisValueId(filterOpenAxis, value);
        if (firstValueId == null) return Optional.empty();
        return Optional.of(find(firstValueId));
    }

    @Override
    @Transactional(value = "cacheTransactionManager")
    public Long getFilterOpenAxisValueId(FilterOpenAxis filterOpenAxis, String value) {
        // A null axis, or an axis without an id, returns null without running any query.
        if (filterOpenAxis == null || filterOpenAxis.getId() == null) return null;
        return getFilterOpenAxisValueId(filterOpenAxis.getId(), value);
    }

    private Long getFilterOpenAxisValueId(Long id, String value) {
        // Map keys must match the :axisValue and :filterOpenAxisId placeholders in the SQL below.
        Map<String, Object> parametersMap = new HashMap<>();
        parametersMap.put("axisValue", value);
        parametersMap.put("filterOpenAxisId", id);
        // The query has no ORDER BY, so when several rows share the axis and value, which id comes
        // first is up to the database.
        List<Long> idList = jdbcTemplate.query("select v.id from FilterOpenAxisValue v where v.value = :axisValue and " +
                        "v.filterOpenAxis_id = :filterOpenAxisId", parametersMap,
                (rs, rowNum) -> rs.getLong("id")
        );

        // An empty or null result list gives null, which getFirstFilterOpenAxisValue turns into an
        // empty Optional.
        if (CollectionUtils.isEmpty(idList)) return null;

        return idList.iterator().next();
    }
}
