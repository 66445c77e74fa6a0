/*
 * Demonstration process that, until interrupted, raises its progress by one every three seconds,
 * wraps back to zero after passing 100, and publishes a state event at each step.
 */
package ru.ixravik.xbrl.converter.multitasking;

import org.springframework.context.ApplicationEventPublisher;

public class TestProcess extends AbstractProcess {

    private String fileName;

    public TestProcess(ApplicationEventPublisher applicationEventPublisher, String fileName) {
        super(applicationEventPublisher);
        this.fileName = fileName;
    }

    @Override
    protected String getProcessDescription() {
        return "Валидация по XSD. Файл " + fileName;
    }

    @Override
    protected String getThreadName() {
        return "Validate by XSD '" + fileName + "'";
    }

    @Override
    protected void performOperations() {
        while (!Thread.currentThread().isInterrupted()) {
            setProgressPercent(getProgressPercent() + 1);
            // Progress goes 1, 2 up to 100, then 101 is reset to 0 before the event, so listeners
            // see values from 0 to 100.
            if (getProgressPercent() > 100) {
                setProgressPercent(0);
            }
            notifyProcessStateChanged();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // An interrupt during sleep clears the thread's interrupt flag, so the loop must
                // exit here rather than rely on its condition.
                break;
            }
        }
    }
}
