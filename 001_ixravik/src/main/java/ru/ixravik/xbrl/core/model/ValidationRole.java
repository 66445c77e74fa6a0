package ru.ixravik.xbrl.core.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Роль с её правилами валидации, для выбора правил перед запуском.
 */
@Data
public class ValidationRole {
    private String roleId;
    private String roleName;
    private List<ValidationFormula> validationFormulas = new ArrayList<>();
}
