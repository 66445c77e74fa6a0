/*
 * One measurement: the report name, the metric type, the time of day and the numeric value.
 */
package ru.ixravik.xbrl.core.model;

import java.time.LocalTime;

import lombok.Data;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.MetricType;

@Data
public class PerformanceMetricValue {
    private String reportName;
    private MetricType metricType;
    private LocalTime moment;
    private double value;
}
