/*
 * Keeps a static registry of running processes and offers listing them, stopping one by thread id
 * and starting an XSD validation process. AbstractProcess adds and removes entries through the
 * package-private static methods. Every access to the list locks on ProcessService.class, which is
 * the same lock the static synchronized methods take.
 */
package ru.ixravik.xbrl.core.multitasking;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class ProcessService {

    /**
     * Список текущих загруженных процессов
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

    /**
     * Получить список процессов, чтобы показать на UI
     */
    public List<ProcessState> getProcessList() {
        synchronized (ProcessService.class) {
            // Returns a new list, but the ProcessState objects in it are live and keep changing as
            // the workers advance.
            return processes.stream().map(AbstractProcess::getProcessState).collect(Collectors.toList());
        }
    }

    /**
     * Остановить процесс
     */
    public void stopProcessByThreadId(Long threadId) {
        AbstractProcess found = null;
        synchronized (ProcessService.class) {
            for (AbstractProcess process : processes) {
                if (threadId.equals(process.getProcessState().getThreadId())) {
                    found = process;
                    break;
                }
            }
        }
        if (found == null) {
            throw new RuntimeException("process not found by thread id " + threadId);
        }
        // stop runs outside the lock and returns before the thread has ended, so the process stays
        // listed until its stopping thread unregisters it.
        found.stop();
    }

    public TestProcess validateByXSD(String fileName) {
        TestProcess testProcess = new TestProcess(applicationEventPublisher, fileName);
        testProcess.start();
        return testProcess;
    }

}
