package ru.ixravik.xbrl.core.model.label_linkbase;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Data;

/**
 * Роль меток таксономии (из файла labelRolesFile Arelle); активная роль задаёт метки отчёта.
 */
@Data
@Entity
public class LabelRole {

    @Id
    private String name;

    private boolean active;
}
