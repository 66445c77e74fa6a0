package ru.ixravik.delta.pped.model.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer of the service routes: a code (0 is success) and an optional message.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Result {
    private int code;
    private String message;

    public Result(int code) {
        this.code = code;
    }
}
