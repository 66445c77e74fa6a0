package ru.ixravik.xbrl.core.controller.import_export;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;

@Data
@AllArgsConstructor
public class ImportXlsxResponse {

    //Открытый пакет
    private XbrlPackage xbrlPackage;

    //Список ролей, которые не удалось обработать
    private List<String> unsupportedRoles;
}
