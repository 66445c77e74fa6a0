/*
 * Spring application event published when a process reports a state change; its source is the
 * reporting AbstractProcess.
 */
package ru.ixravik.xbrl.core.multitasking;

import org.springframework.context.ApplicationEvent;

public class ProcessEvent extends ApplicationEvent {

    public ProcessEvent(AbstractProcess source) {
        super(source);
    }

    @Override
    public AbstractProcess getSource() {
        return (AbstractProcess) super.getSource();
    }
}
