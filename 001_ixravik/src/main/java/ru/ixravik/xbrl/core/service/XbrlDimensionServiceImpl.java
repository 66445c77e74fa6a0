/*
 * Wraps the dimension repository for saving, listing, member and label lookup, and runs direct SQL
 * through a named-parameter JDBC template for the explicit-dimension check.
 */
package ru.ixravik.xbrl.core.service;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.map.SingletonMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.core.model.XbrlDimension;
import ru.ixravik.xbrl.core.repository.XbrlDimensionRepository;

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
        // CollectionUtils.isEmpty treats both a null and an empty result as "no members", so
        // either case triggers the lookup with a null role below.
        List<XbrlDimension> members = xbrlDimensionRepository.findAllByRoleSystemIdAndDimInt(roleSystemId, dimint);
        if (CollectionUtils.isEmpty(members)) {
            // no role-specific members, fall back to the ones without a role
            members = xbrlDimensionRepository.findAllByRoleSystemIdAndDimInt(null, dimint);
        }
        return members;
    }

    @Override
    public boolean isExplicitDimension(String dimension) {
        // count(*) > 1 is true only when more than one row carries this dimint: three rows give
        // true, while one row or none gives false.
        var resultList = jdbcTemplate.query("select count(*) > 1 result from XbrlDimension where dimint = :dimInt",
                new SingletonMap<>("dimInt", dimension),
                (rs, rowNum) -> rs.getBoolean("result"));
        // An aggregate count without GROUP BY yields exactly one row, so the list holds a single
        // Boolean.
        return resultList.iterator().next();
    }

    @Override
    public List<XbrlDimension> findAll() {
        return xbrlDimensionRepository.findAll();
    }

    @Override
    public String getLabelByDimInt(String dimInt) {
        // When several rows share the dimint, as they do for explicit dimensions, only the first
        // row's label is returned.
        return xbrlDimensionRepository.findFirstByDimInt(dimInt).getDimIntLabel();
    }
}
