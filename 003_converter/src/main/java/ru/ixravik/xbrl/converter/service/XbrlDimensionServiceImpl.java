/*
 * Answers dimension queries through XbrlDimensionRepository, plus one named-parameter SQL count on
 * the XbrlDimension table. getAllDims and getAllDimsWithOrders each load the whole table through
 * findAll and build a new map on every call, so nothing is cached between calls. The class holds
 * no state besides its injected beans.
 */
package ru.ixravik.xbrl.converter.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.map.SingletonMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.converter.model.XbrlDimension;
import ru.ixravik.xbrl.converter.repository.XbrlDimensionRepository;

@Service
public class XbrlDimensionServiceImpl implements XbrlDimensionService {

    private static final Logger log = LoggerFactory.getLogger(XbrlDimensionServiceImpl.class);

    @Autowired
    private XbrlDimensionRepository xbrlDimensionRepository;
    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    @Override
    public XbrlDimension save(XbrlDimension xbrlDimension) {
        return xbrlDimensionRepository.save(xbrlDimension);
    }

    @Override
    public List<XbrlDimension> findMembers(String roleSystemId, String dimint) {
        List<XbrlDimension> members = xbrlDimensionRepository
                .findAllByRoleSystemIdAndDimInt(roleSystemId, dimint);

        // A null or empty role-specific result triggers the second lookup, whose result is
        // returned as is, even when empty.
        if (CollectionUtils.isEmpty(members)) {
            // Для роли ничего не найдено, проверяем только dimint
            return xbrlDimensionRepository.findAllByRoleSystemIdAndDimInt(null, dimint);
        }

        return members;
    }

    @Override
    public boolean isExplicitDimension(String dimInt) {
        // The result is true only when more than one row has this dimInt: three rows give true,
        // one row gives false.
        List<Boolean> resultList = jdbcTemplate.query(
                "select count(*) > 1 result from XbrlDimension where dimint = :dimInt",
                new SingletonMap<>("dimInt", dimInt),
                (rs, rowNum) -> rs.getBoolean("result")
        );

        // count(*) with no GROUP BY yields exactly one row, so the single next() reads the whole
        // answer.
        return resultList.iterator().next();
    }

    @Override
    public List<XbrlDimension> findAll() {
        return xbrlDimensionRepository.findAll();
    }

    @Override
    public String getLabelByDimInt(String dimInt) {
        // The label comes from the first row the repository finds for this dimInt.
        return xbrlDimensionRepository.findFirstByDimInt(dimInt).getDimIntLabel();
    }

    @Override
    public HashMap<String, List<XbrlDimension>> getAllDims() {
        final List<XbrlDimension> allDimensions = findAll();
        final HashMap<String, List<XbrlDimension>> dimensionMap = new HashMap<>();
        for (XbrlDimension dimension : allDimensions) {
            // Rows without a role are left out, so they cannot be reached through this map.
            if (dimension.getRoleSystemId() == null)
                continue;
            // The first row for a role creates its list, and later rows append to it in findAll
            // order.
            dimensionMap.putIfAbsent(dimension.getRoleSystemId(), new ArrayList<>());
            dimensionMap.get(dimension.getRoleSystemId()).add(dimension);
        }
        return dimensionMap;
    }

    @Override
    public HashMap<String, Double> getAllDimsWithOrders() {
        final List<XbrlDimension> allDimensions = findAll();
        final HashMap<String, Double> dimensionMap = new HashMap<>();
        for (XbrlDimension dimension : allDimensions) {
            // Only rows with an order1 value enter the map.
            if (dimension.getOrder1() == null)
                continue;
            // A missing member becomes the text "null", so the key can still be built: dimension
            // "d1" with no member and order 2.0 gives "d1##null" mapped to 2.0.
            String memInt = dimension.getMemInt() != null ? dimension.getMemInt() : "null";
            // putIfAbsent keeps the order of the first row seen for a key, and later rows with the
            // same dimension and member are ignored.
            dimensionMap.putIfAbsent(dimension.getDimInt() + "##" + memInt, dimension.getOrder1());
        }
        return dimensionMap;
    }
}
