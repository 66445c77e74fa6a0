/*
 * Keeps named parameters in ParameterRepository. Reads return all parameters or one by name.
 * Saving is an upsert by name that overwrites the value and type. Deletion goes by name.
 */
package ru.ixravik.xbrl.core.service.system;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.core.model_main.Parameter;
import ru.ixravik.xbrl.core.model_main.ParameterName;
import ru.ixravik.xbrl.core.model_main.ParameterType;
import ru.ixravik.xbrl.core.repository_main.ParameterRepository;

@Service
public class ParameterServiceImpl implements ParameterService {

    private final ParameterRepository parameterRepository;

    @Override
    public List<Parameter> getParameters() {
        return parameterRepository.findAll();
    }

    @Override
    @Transactional
    public Parameter getParameter(ParameterName name) {
        // Returns null instead of throwing when no parameter has this name.
        return parameterRepository.findByName(name).orElse(null);
    }

    @Override
    public Parameter saveParameter(Parameter parameter) {
        // Only the name, value and type of the argument are used. The entity that was actually
        // saved is returned.
        return saveParameter(parameter.getName(), parameter.getValue(), parameter.getType());
    }

    @Override
    @Transactional
    public Parameter saveParameter(ParameterName name, String value, ParameterType type) {
        // Reuses the stored parameter when the name exists, otherwise starts a new one with that
        // name. orElse builds the new Parameter in both cases and drops it when a stored one is
        // found.
        Parameter parameter = parameterRepository.findByName(name).orElse(new Parameter(name));

        parameter.setValue(value);
        parameter.setType(type);

        return parameterRepository.save(parameter);
    }

    @Override
    @Transactional
    public void deleteParameter(ParameterName name) {
        parameterRepository.deleteByName(name);
    }

    public ParameterServiceImpl(final ParameterRepository parameterRepository) {
        this.parameterRepository = parameterRepository;
    }
}
