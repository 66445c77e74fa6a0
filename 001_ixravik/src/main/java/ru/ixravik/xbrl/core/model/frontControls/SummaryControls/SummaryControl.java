package ru.ixravik.xbrl.core.model.frontControls.SummaryControls;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Суммарный контроль (формула с префиксом SC_): итоговый концепт из явного измерения и слагаемые
 * из типизированного измерения.
 */
@Data
public class SummaryControl {

    private String name;

    private String message;

    private String summaryConcept;

    private List<String> addendumConceptsList = new ArrayList<>();

    private String subject;

    private String roleSystemId;

}
