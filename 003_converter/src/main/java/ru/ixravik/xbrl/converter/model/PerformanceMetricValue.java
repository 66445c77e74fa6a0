/*
 * One timed performance measurement for a named report: a metric type, a time of day as LocalTime
 * without a date, and a double value.
 */
package ru.ixravik.xbrl.converter.model;

import java.time.LocalTime;

import lombok.Data;
import lombok.ToString;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.MetricType;

@Data
@ToString
public class PerformanceMetricValue {
    private String reportName;
    // тип метрики производительности
    private MetricType metricType;
    // отметка времени события
    private LocalTime moment;
    // значение метрики
    private double value;
}
