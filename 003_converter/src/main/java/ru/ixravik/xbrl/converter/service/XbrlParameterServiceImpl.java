/*
 * Stores XbrlParameter entities keyed by qName through XbrlParameterRepository. update saves only
 * when a row with that qName already exists. updateAll runs update for each item and logs the
 * items that are missing instead of stopping. createAll saves every item without any precondition.
 */
package ru.ixravik.xbrl.converter.service;

import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.model.XbrlParameter;
import ru.ixravik.xbrl.converter.repository.XbrlParameterRepository;

@Service
public class XbrlParameterServiceImpl implements XbrlParameterService {

    private static final Logger log = LoggerFactory.getLogger(XbrlParameterServiceImpl.class);

    @Autowired
    private XbrlParameterRepository xbrlParameterRepository;

    public void update(XbrlParameter xbrlParameter) throws NotFoundException {
        // The qName is used as the repository id, so the existence check and the later save target
        // the same row.
        final XbrlParameter existing = xbrlParameterRepository.findById(xbrlParameter.getQName()).orElse(null);
        if (existing == null)
            throw new NotFoundException();

        xbrlParameterRepository.save(xbrlParameter);
    }

    @Override
    public void createAll(List<XbrlParameter> xbrlParameters) {
        for (XbrlParameter xbrlParameter : xbrlParameters) {
            final XbrlParameter existing = xbrlParameterRepository.findById(xbrlParameter.getQName()).orElse(null);
            // The save runs whether or not a row with this qName exists, so createAll also writes
            // parameters that are already stored.
            xbrlParameterRepository.save(xbrlParameter);
        }
    }

    @Override
    public void updateAll(List<XbrlParameter> xbrlParameters) {
        // A missing parameter only logs its stack trace, and the loop goes on, so callers never
        // see NotFoundException from this method.
        xbrlParameters.stream().forEach(xbrlParameter -> {
            try {
                update(xbrlParameter);
            } catch (NotFoundException e) {
                log.error(ExceptionUtils.getStackTrace(e));
            }
        });
    }

    @Override
    public List<XbrlParameter> findAll() {
        return xbrlParameterRepository.findAll();
    }

}
