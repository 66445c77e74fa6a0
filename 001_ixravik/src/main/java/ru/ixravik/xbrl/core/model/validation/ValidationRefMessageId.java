package ru.ixravik.xbrl.core.model.validation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of an assertion message in the Arelle log: the assertion id and the message label.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ValidationRefMessageId {
    private String id;
    private String label;
}
