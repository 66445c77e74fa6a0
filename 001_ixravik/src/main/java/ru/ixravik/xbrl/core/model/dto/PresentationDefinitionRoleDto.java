package ru.ixravik.xbrl.core.model.dto;

import lombok.Data;

/**
 * Роль представления для списка ролей: код, заголовок, системный id и определение роли.
 */
@Data
public class PresentationDefinitionRoleDto {
    private String code;
    private String title;
    private String systemId;
    private String roledefinition;
}
