package ru.ixravik.xbrl.core.service;

import java.sql.Date;
import java.time.ZoneId;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.sf.saxon.s9api.XdmAtomicValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model.XbrlParameter;
import ru.ixravik.xbrl.core.model.XbrlTaxonomyParameter;
import ru.ixravik.xbrl.core.repository.XbrlParameterRepository;
import ru.ixravik.xbrl.core.service.tablelinkbase.XBRLTaxonomyParameterService;

@Service
public class XbrlParameterServiceImpl implements XbrlParameterService {
    private static final Logger log = LoggerFactory.getLogger(XbrlParameterServiceImpl.class);

    @Autowired
    private XbrlParameterRepository xbrlParameterRepository;

    @Autowired
    private XBRLTaxonomyParameterService xbrlTaxonomyParameterService;

    @Autowired
    private TaxonomyService taxonomyService;

    @Override
    public void createAllFromTaxonomy(String taxonomyVersion) {
        try {
            // A NotFoundException from reading the taxonomy is logged and nothing is stored. The
            // callers then meet the missing taxonomy themselves (package creation ends with
            // TaxonomyNotFoundException).
            createAll(xbrlTaxonomyParameterService.readParamsFromTaxonomy(taxonomyVersion).stream().
                    map(this::createFromTaxonomyParameter).collect(Collectors.toList()));
        } catch (NotFoundException e) {
            log.error("Не найдена таксономия версии " + taxonomyVersion, e);
        }
    }

    private void createAll(List<XbrlParameter> xbrlParameters) {
        xbrlParameters.forEach(x -> {
            // Rows already stored under a QName are kept as they are. Only new QNames are
            // inserted, so a rerun never overwrites values.
            if (!xbrlParameterRepository.findById(x.getQName()).isPresent()) {
                xbrlParameterRepository.save(x);
            }
        });
    }

    @Override
    public List<XbrlParameter> findAll() {
        return xbrlParameterRepository.findAll();
    }

    private XbrlParameter createFromTaxonomyParameter(XbrlTaxonomyParameter otherParam) {
        XbrlParameter res = new XbrlParameter();
        // The key is prefix:localPart, e.g. prefix "p" with local part "x" gives "p:x".
        res.setQName(otherParam.getName().getPrefix() + ":" + otherParam.getName().getLocalPart());
        res.setAs(Objects.toString(otherParam.getAs(), ""));
        //TODO может быть исключение
        if (otherParam.isDate() && otherParam.getValue() != null) {
            try {
                // A date becomes midnight in the JVM default zone, so the stored instant depends
                // on the server time zone. A date without a value stays unset; any failure to
                // convert a value is reported to the caller.
                res.setValue(java.sql.Date.from(((XdmAtomicValue) otherParam.getXdmValue()).getLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant()));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot convert date parameter " + res.getQName(), e);
            }
        } else {
            res.setStringValue(otherParam.getValue());
        }
        return res;
    }
}
