/*
 * Spring event published when a process reports a change; getSource casts the source back to
 * AbstractProcess so listeners can read its state.
 */
package ru.ixravik.xbrl.converter.multitasking;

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
