/*
 * Exposes GET endpoints under /test that start an XSD validation process for a name, list the
 * states of registered processes, and stop one by thread id; each delegates to ProcessService.
 */
package ru.ixravik.xbrl.converter.multitasking;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("test")
public class TestController {

    @Autowired
    private ProcessService processService;

    @GetMapping("validateByXSD")
    public ProcessState validateByXSD(@RequestParam String name) {
        // Returns the new process's state at once, giving the caller the thread id that /test/stop
        // expects.
        return processService.validateByXSD(name).getProcessState();
    }

    @GetMapping("processes")
    public List<ProcessState> processes() {
        return processService.getProcessList();
    }

    @GetMapping("stop")
    public void stop(@RequestParam Long threadId) {
        // Returns before the thread has ended, since stopping is asynchronous; an unknown id
        // raises the service's RuntimeException.
        processService.stopProcessByThreadId(threadId);
    }
}
