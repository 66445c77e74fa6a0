package ru.ixravik.delta.pped.service.logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Список событий одного действия для log-events: id - идентификатор действия из
 * logActionBegin, события - те же поля, что у одиночного logEvent.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ActionEvents implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;

    private List<LogEventExt> logEventExt = new ArrayList<>();

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class LogEventExt implements Serializable {
        private static final long serialVersionUID = 1L;

        private String source;

        private String msg;

        private Integer eventStateId;
    }
}
