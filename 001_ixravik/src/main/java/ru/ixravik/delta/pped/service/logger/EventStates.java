/*
 * Event states reuse ActionStates' ids 1 to 3 and names, but have no RUN state with id 0.
 */
package ru.ixravik.delta.pped.service.logger;

public enum EventStates {
    ACTION_ERROR(1, "Ошибка"),
    WARNING(2, "Предупреждение"),
    EXECUTED(3, "Выполнено");

    private int id;
    private String name;

    EventStates(int id, String name) {
        this.id = id;
        this.name = name;
    };

    public Integer Id() {
        return id;
    }
    public String getName() {
        return name;
    }
}
