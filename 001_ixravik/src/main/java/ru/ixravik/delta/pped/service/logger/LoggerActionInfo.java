/*
 * Lombok data holder describing one plugin action, sent as an element of the list passed to
 * installPluginActions.
 */
package ru.ixravik.delta.pped.service.logger;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonSerialize
@JsonDeserialize
public class LoggerActionInfo implements Serializable {
    /**
     * A fixed serialVersionUID keeps the Java-serialized form compatible as long as the fields
     * stay the same.
     */
    private static final long serialVersionUID = 1L;

    private String actionId;

    private String actionName;

    private String pluginVersion;

    private String parentActionId;

}
