/*
 * Simulated validation process whose work only advances a progress counter and publishes a
 * ProcessEvent every three seconds until its thread is interrupted.
 */
package ru.ixravik.xbrl.core.multitasking;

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
            setProgressPercent(getProgressPercent() + 1.0);
            // Progress cycles through 0 to 100: from 100 the next step gives 101, which is reset
            // to 0.0 before the event is sent.
            if (getProgressPercent() > 100) {
                setProgressPercent(0.0);
            }
            notifyProcessStateChanged();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException exception) {
                // An interrupt during sleep clears the interrupt flag, so the loop has to be left
                // here explicitly.
                break;
            }
        }
    }

}
