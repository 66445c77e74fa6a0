package ru.ixravik.xbrl.core.model.tableLinkBase;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Член измерения: метка и значение (код).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MemberDTO {
    private String label;
    private String value;
}
