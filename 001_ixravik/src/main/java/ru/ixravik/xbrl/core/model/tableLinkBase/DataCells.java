package ru.ixravik.xbrl.core.model.tableLinkBase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;

/**
 * Данные таблицы: для каждой строки (координаты) значения фактов по координате x.
 */
@Data
public class DataCells {
    private Map<DataCoordinates, Map<String, String>> coordinatesFactMap = new HashMap<>();
    private Set<String> periodSet = new HashSet<>();
}
