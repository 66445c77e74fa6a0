/*
 * Carries one progress message about a long operation to the user interface: a title and, when
 * built with stages, the stage position and the fraction done. The title-only constructor leaves
 * both stage counts at zero and progress null.
 */
package ru.ixravik.xbrl.core.model.event;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Уведомление интерфейсу о ходе длительной операции (STOMP): этап, число этапов и доля
 * выполненного.
 */
@Data
@NoArgsConstructor
public class NotificationEvent {
    private String title;
    private int currentStage;
    private int totalNumberOfStages;
    private Float progress;

    public NotificationEvent(String title) {
        this.title = title;
    }

    public NotificationEvent(String title, int currentStage, int totalNumberOfStages) {
        this.title = title;
        this.currentStage = currentStage;
        this.totalNumberOfStages = totalNumberOfStages;
        // The cast makes this float division, so stage 2 of 4 gives 0.5; with zero stages it gives
        // Infinity or NaN rather than throwing.
        this.progress = (float) currentStage / totalNumberOfStages;
    }
}
