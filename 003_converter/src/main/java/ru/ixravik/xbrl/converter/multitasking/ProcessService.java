/*
 * Keeps a static registry of processes and offers state snapshots, stop by thread id and launching
 * of the XSD validation test process. AbstractProcess adds to the registry on start and removes
 * from it after a stop completes. All access to the list goes through static synchronized methods
 * that share the class lock. Readers iterate over a copy, so workers registering or unregistering
 * do not disturb a listing in progress.
 */
package ru.ixravik.xbrl.converter.multitasking;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class ProcessService {

    /**
     * Static so AbstractProcess can register without a reference to this bean; guarded by the
     * class lock.
     */
    private static List<AbstractProcess> processes = new ArrayList<>();

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    static synchronized void registerProcess(AbstractProcess process) {
        processes.add(process);
    }

    static synchronized void unregisterProcess(AbstractProcess process) {
        processes.remove(process);
    }

    private static synchronized List<AbstractProcess> copyProcesses() {
        return new ArrayList<>(processes);
    }

    public List<ProcessState> getProcessList() {
        return copyProcesses().stream().map(AbstractProcess::getProcessState).collect(Collectors.toList());
    }

    public void stopProcessByThreadId(Long threadId) {
        AbstractProcess found = null;
        for (AbstractProcess process : copyProcesses()) {
            // Both ids are Long, so equals compares by value rather than identity.
            if (threadId.equals(process.getProcessState().getThreadId())) {
                found = process;
                break;
            }
        }
        if (found != null) {
            found.stop();
        } else {
            // An unknown id, including one already unregistered after a stop, ends here.
            throw new RuntimeException("process not found by thread id " + threadId);
        }
    }

    public TestProcess validateByXSD(String fileName) {
        // Passing the injected publisher lets the new process's events reach ProcessEventListener.
        TestProcess testProcess = new TestProcess(applicationEventPublisher, fileName);
        testProcess.start();
        return testProcess;
    }
}
