/*
 * Starts the Spring Boot application context, which scans this package for the controller, service
 * and event listener.
 */
package ru.ixravik.xbrl.core.multitasking;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class MultitaskingApplication {

    public static void main(String[] args) {

        SpringApplication.run(MultitaskingApplication.class, args);
    }

}
