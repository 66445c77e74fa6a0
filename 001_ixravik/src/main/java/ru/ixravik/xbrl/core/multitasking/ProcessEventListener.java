/*
 * Receives each ProcessEvent and prints its thread name, id and progress; Spring calls it
 * synchronously on the publishing worker thread.
 */
package ru.ixravik.xbrl.core.multitasking;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class ProcessEventListener {

    @EventListener
    public void handleProcessEvent(ProcessEvent event) {
        ProcessState ps = event.getSource().getProcessState();
        System.out.println(ps.getThreadName() + " #" + ps.getThreadId() + " " + ps.getProgressPercent());
    }

}
