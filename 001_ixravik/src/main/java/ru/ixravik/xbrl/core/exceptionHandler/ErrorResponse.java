/*
 * Error body with a timestamp, HTTP status, reason, message and request path.
 */
package ru.ixravik.xbrl.core.exceptionHandler;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of an error answer of GlobalExceptionHandler.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ErrorResponse {
    private LocalDateTime timestamp;
    private int status;
    private String error;
    private String message;
    private String path;

    public ErrorResponse(int status, String error, String message) {
        // Stamps the current local time and leaves path null.
        this(LocalDateTime.now(), status, error, message, null);
    }
}
