package ru.ixravik.xbrl.core.model.tableLinkBase;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;

/**
 * Измерение с его членами: метка измерения, тип (явное или типизированное) и список членов.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DimensionDTO {
    private String label;
    private DimensionType dimensionType;
    private List<MemberDTO> members = new ArrayList<>();
}
