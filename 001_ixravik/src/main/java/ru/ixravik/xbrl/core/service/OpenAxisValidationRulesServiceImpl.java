/*
 * Checks axis values against per-dimension regex rules kept in OpenAxisValidationRuleRepository.
 * saveAll stores only rules whose dimension has none stored yet, and validate looks up the
 * dimension's rule and passes it to validateValue, which rejects a value in which the regex finds
 * no match.
 */
package ru.ixravik.xbrl.core.service;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.core.exception.OpenAxisValidationException;
import ru.ixravik.xbrl.core.model.OpenAxisValidationRule;
import ru.ixravik.xbrl.core.repository.OpenAxisValidationRuleRepository;

@Service
@RequiredArgsConstructor
public class OpenAxisValidationRulesServiceImpl implements OpenAxisValidationRulesService {
    private static final Logger log = LoggerFactory.getLogger(OpenAxisValidationRulesServiceImpl.class);

    private final OpenAxisValidationRuleRepository repository;

    @Override
    @Transactional("cacheTransactionManager")
    public List<OpenAxisValidationRule> saveAll(Set<OpenAxisValidationRule> validationRules) {

        // One repository lookup per rule, against stored rules only, so two new rules in the set
        // for the same dimension both pass the filter.
        Set<OpenAxisValidationRule> uniques
                = validationRules.stream()
                .filter(rule -> !repository.findByDimension(rule.getDimension()).isPresent())
                .collect(Collectors.toSet());

        return repository.saveAll(uniques);
    }

    @Override
    @Transactional("cacheTransactionManager")
    public List<OpenAxisValidationRule> findAll() {
        return repository.findAll();
    }

    @Override
    public OpenAxisValidationRule findByDimension(String dimension) {
        return repository.findByDimension(dimension).orElse(null);
    }

    @Override
    public void validate(String dimension, String value) throws OpenAxisValidationException {
        // A dimension with no stored rule gives null, which validateValue accepts for any value.
        OpenAxisValidationRule rule = repository.findByDimension(dimension).orElse(null);
        validateValue(rule, value);
    }

    @Override
    public void validateValue(OpenAxisValidationRule rule, String value) throws OpenAxisValidationException {
        if (rule != null) {
            Pattern p = Pattern.compile(rule.getRegex());
            // find looks for the pattern anywhere in the value: regex \d+ accepts "ab12", so only
            // ^ and $ in the rule force a whole-value match. The exception carries the failed
            // regex.
            if (!p.matcher(value).find())
                throw new OpenAxisValidationException(rule.getRegex());
        }
    }
}
