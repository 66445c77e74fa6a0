package ru.ixravik.xbrl.core.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Число значений в контексте; built by a JPQL constructor expression in XbrlValueRepository.
 */
@Data
@AllArgsConstructor
public class XbrlValueContextCounter {
    private String contextId;
    private Long count;
}
