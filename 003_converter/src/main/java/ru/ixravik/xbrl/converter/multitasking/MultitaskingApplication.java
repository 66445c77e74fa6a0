/*
 * Spring Boot entry point; component scanning starts from this package, which holds the process
 * service, listener and controller.
 */
package ru.ixravik.xbrl.converter.multitasking;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class MultitaskingApplication {

    public static void main(String[] args) {
        SpringApplication.run(MultitaskingApplication.class, args);
    }

}
