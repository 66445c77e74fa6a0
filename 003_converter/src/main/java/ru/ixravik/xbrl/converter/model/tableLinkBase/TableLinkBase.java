package ru.ixravik.xbrl.converter.model.tableLinkBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import ru.ixravik.xbrl.converter.model.XbrlDimension;

/**
 * Класс, содержащий данные, полученные при парсинге данных linkBase из XBRL отчета
 */
@Data
public class TableLinkBase {
    private String label;
    private String documentation;
    private String linkrole;
    private String roleId;
    private Header headerX; // columns
    private Header headerY; // rows
    private Header headerZ; // sheets
    /**
     * Unlike the maps below, this starts null until a setter assigns it.
     */
    private List<String> periodList; //list of periods
    private DataCells data;
    private Map<String, String> dimensionsDefault = new HashMap<>(); // default values for TABLE dimensions
    private Map<String, List<EnumerateItem>> enumerations = new HashMap<>();
    private Map<String, List<XbrlDimension>> xbrlRoleDimensionMemberMap = new HashMap<>(); //map of dimensions, members
}
