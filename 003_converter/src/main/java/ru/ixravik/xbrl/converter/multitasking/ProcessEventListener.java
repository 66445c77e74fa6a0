/*
 * Receives each ProcessEvent published in the context and prints the source's thread name, thread
 * id and progress to standard output.
 */
package ru.ixravik.xbrl.converter.multitasking;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class ProcessEventListener {

    @EventListener
    public void handleProcessEvent(final ProcessEvent event) {
        ProcessState ps = event.getSource().getProcessState();
        // Prints, for example, "Validate by XSD 'a.xml' #42 3.0".
        System.out.println(ps.getThreadName() + " #"+ps.getThreadId()+" "+ ps.getProgressPercent());
    }
}
