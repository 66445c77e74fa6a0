/*
 * Implements the parameter contract over ParameterRepository, always addressing a parameter by its
 * name. Reads return null or an empty list instead of failing. Both save overloads end in one
 * upsert, which reuses the stored row with that name when there is one, so a name is never
 * inserted twice by this code.
 */
package ru.ixravik.xbrl.converter.service.system;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.Transactional;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.converter.model_main.Parameter;
import ru.ixravik.xbrl.converter.model_main.ParameterType;
import ru.ixravik.xbrl.converter.repository_main.ParameterRepository;

@Service
@AllArgsConstructor
public class ParameterServiceImpl implements ParameterService {
    private static final Logger log = LoggerFactory.getLogger(
        ParameterServiceImpl.class);

    private final ParameterRepository parameterRepository;

    @Override
    public List<Parameter> getParameters() {
        // Any repository exception is logged and swallowed, so a caller cannot tell a failed read
        // from a table with no parameters.
        try {
            return parameterRepository.findAll();
        } catch (Exception e) {
            log.error("Ошибка ParameterServiceImpl.getParameters", e);
            return new ArrayList<>();
        }
    }

    @Override
    @Transactional
    public Parameter getParameter(String parameterName) {
        // Returns null, not an exception, when no row has this name.
        return parameterRepository.findByName(parameterName).orElse(null);
    }

    @Override
    @Transactional
    public Parameter saveParameter(Parameter parameter) {
        // Only name, value and type are read from the argument; they are copied onto the stored
        // row, and the passed object itself is not saved.
        return saveParameter(parameter.getName(), parameter.getValue(), parameter.getType());
    }

    @Override
    @Transactional
    public Parameter saveParameter(String parameterName, String value, ParameterType type) {
        // orElse builds the new Parameter even when a row is found, but that object is used only
        // if none exists.
        Parameter parameter = parameterRepository.findByName(parameterName).orElse(new Parameter(parameterName));
        parameter.setValue(value);
        parameter.setType(type);

        return parameterRepository.save(parameter);
    }

    @Override
    @Transactional
    public void deleteParameter(String parameterName) {
        parameterRepository.deleteByName(parameterName);
    }
}
