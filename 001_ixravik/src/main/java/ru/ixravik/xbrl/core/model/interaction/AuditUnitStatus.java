/*
 * Ranks audit outcomes by weight: FINISHED, SUCCESS and INFO weigh 0, WARNING 3, EXCEPTION and
 * FAIL 5.
 */
package ru.ixravik.xbrl.core.model.interaction;

public enum AuditUnitStatus {
    FINISHED(0), SUCCESS(0), INFO(0), WARNING(3), EXCEPTION(5), FAIL(5);
    int weight;

    AuditUnitStatus(int weight) {
        this.weight = weight;
    }

    public int getWeight() {
        return weight;
    }
}
